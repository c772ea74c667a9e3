package net.seldario.lattice.api.team

import java.util.UUID

/**
 * Teams of game instances.
 *
 * A player reaches a team two ways: [assign] places them on one,
 * [choose] lets them pick their own.
 */
interface TeamService {

    /** The teams defined for [instanceId]. */
    fun teamsIn(instanceId: String): List<Team>

    /** The team [uuid] is on, or null. */
    fun teamOf(uuid: UUID): Team?

    /** Who is on [teamId], in [instanceId]. */
    fun membersOf(instanceId: String, teamId: String): List<UUID>

    /** Places [uuid] on a team of [instanceId]. */
    fun assign(instanceId: String, definitionId: String, uuid: UUID): Team

    /**
     * Puts [uuid] on [teamId] instead, if allowed. Null if it is not.
     */
    fun choose(instanceId: String, definitionId: String, uuid: UUID, teamId: String): Team?

    /** Removes [uuid] from its team. */
    fun release(uuid: UUID)
}

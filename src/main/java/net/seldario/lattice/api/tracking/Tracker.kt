/*
 * Contract for recording string-typed events and for looking up sessions, identities, alts, event
 * history and online counts by UUID, name or node.
 */
package net.seldario.lattice.api.tracking

import java.util.UUID

interface Tracker {
    /**
     * A call with only the type is valid, since actor defaults to null and data to an empty map.
     */
    fun record(type: String, actor: UUID? = null, data: Map<String, String> = emptyMap())

    fun session(uuid: UUID): TrackedSession?

    fun identity(uuid: UUID): PlayerIdentity?

    fun identityByName(name: String): PlayerIdentity?

    fun topByPlaytime(limit: Int = 10): List<PlayerIdentity>

    fun alts(uuid: UUID, limit: Int = 25): List<PlayerIdentity>

    fun sessions(uuid: UUID, limit: Int = 10): List<TrackedSession>

    fun events(actor: UUID? = null, type: String? = null, limit: Int = 50): List<TrackedEvent>

    fun onlineCount(nodeId: String? = null): Int

    fun onConnect(connection: ConnectionInfo): TrackedSession

    fun onNodeJoin(uuid: UUID, name: String)

    fun onNodeLeave(uuid: UUID)

    fun onDisconnect(uuid: UUID, reason: String? = null)
}

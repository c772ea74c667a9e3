package net.seldario.lattice.api.player

import java.util.UUID

/**
 * Read access to online players.
 */
interface Players {

    /** All players currently known online. */
    fun online(): Collection<PlayerRef>

    /** The online player with [uuid], or null. */
    fun find(uuid: UUID): PlayerRef?

    /** An online player by name, or null. */
    fun find(name: String): PlayerRef?

    /** Number of online players. */
    val count: Int

    /** Sends [message] to every player in [online]. */
    fun broadcast(message: String) = online().forEach { it.send(message) }
}

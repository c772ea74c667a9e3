package net.seldario.lattice.api.player

import net.seldario.lattice.api.text.Actor
import java.util.UUID

/**
 * A handle to a player.
 *
 * Implements [Actor] so it can be messaged directly. The underlying platform object is reachable
 * via [handle].
 */
public interface PlayerRef : Actor {

    /** The player's unique id. */
    override val uuid: UUID

    /** Whether the player is currently online. */
    public val isOnline: Boolean

    /** Round-trip latency in ms. */
    public val ping: Int

    /** The id of the node currently hosting the player. */
    public val nodeId: String

    /** Disconnects the player, with a reason shown to them. */
    public fun kick(reason: String)

    /** The underlying platform object, or null if unavailable. */
    public fun handle(): Any?
}

/*
 * Wraps a live Paper player as a PlayerRef: properties read the wrapped player on each access, and
 * message and kick text pass through Text.render.
 */
package net.seldario.lattice.paper

import net.seldario.lattice.api.player.PlayerRef
import org.bukkit.entity.Player
import java.util.UUID

/** [PlayerRef] over a live Paper [Player]. */
class PaperPlayerRef(
    private val player: Player,
    override val nodeId: String,
) : PlayerRef {

    override val name: String get() = player.name
    override val uuid: UUID get() = player.uniqueId
    override val isConsole: Boolean = false
    override val isOnline: Boolean get() = player.isOnline

    /**
     * Any exception from reading the ping becomes -1.
     */
    override val ping: Int
        get() = runCatching { player.ping }.getOrDefault(-1)

    override fun send(message: String) {
        player.sendMessage(Text.render(message))
    }

    override fun hasPermission(permission: String): Boolean =
        player.hasPermission(permission)

    override fun kick(reason: String) {
        player.kick(Text.render(reason))
    }

    /**
     * Null once the player is offline, so callers that cast the handle to Player stop early.
     */
    override fun handle(): Any? = if (player.isOnline) player else null
}

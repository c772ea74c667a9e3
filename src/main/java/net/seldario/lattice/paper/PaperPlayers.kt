/*
 * Exposes Bukkit's online players as PlayerRef values, wrapping each Bukkit player in a new
 * PaperPlayerRef tagged with the node id given at construction.
 */
package net.seldario.lattice.paper

import net.seldario.lattice.api.player.PlayerRef
import net.seldario.lattice.api.player.Players
import org.bukkit.Bukkit
import java.util.UUID

/** Paper's [Players] service, backed by `Bukkit.getOnlinePlayers()`. */
class PaperPlayers(private val nodeId: String) : Players {

    override fun online(): Collection<PlayerRef> = Bukkit.getOnlinePlayers().map { PaperPlayerRef(it, nodeId) }

    override fun find(uuid: UUID): PlayerRef? = Bukkit.getPlayer(uuid)?.let { PaperPlayerRef(it, nodeId) }

    /**
     * getPlayerExact matches the whole name, so a prefix of a name finds nothing.
     */
    override fun find(name: String): PlayerRef? = Bukkit.getPlayerExact(name)?.let { PaperPlayerRef(it, nodeId) }

    override val count: Int get() = Bukkit.getOnlinePlayers().size
}

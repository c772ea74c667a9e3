/*
 * Passes Bukkit player events to TrackingService at MONITOR priority. Each player join and quit is
 * always recorded as a visit to this node. Connect and disconnect are recorded only when
 * behindProxy is false, and that setting is read again at each event. Chat and commands are
 * recorded only when not cancelled.
 */
package net.seldario.lattice.paper

import net.seldario.lattice.api.tracking.ConnectionInfo
import net.seldario.lattice.core.tracking.TrackingService
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

/**
 * Feeds what players do on this server into [tracking]. Behind a proxy the proxy owns the
 * connection, so only the visit to this node is recorded here.
 */
class PaperTrackingListener(private val tracking: TrackingService) : Listener {

    /**
     * MONITOR runs after handlers of every other priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player
        if (!tracking.settingsNow().behindProxy) {
            // A player with no known address is recorded with an empty host string.
            tracking.onConnect(ConnectionInfo(player.uniqueId, player.name, player.address?.address?.hostAddress.orEmpty()))
        }
        tracking.onNodeJoin(player.uniqueId, player.name)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        // Leave is recorded before disconnect, the reverse of the order used on join.
        tracking.onNodeLeave(event.player.uniqueId)
        if (!tracking.settingsNow().behindProxy) tracking.onDisconnect(event.player.uniqueId)
    }

    /**
     * AsyncPlayerChatEvent usually fires off the main thread, so recordChat may be called from
     * other threads.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onChat(event: AsyncPlayerChatEvent) {
        tracking.recordChat(event.player.uniqueId, event.player.name, event.message)
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onCommand(event: PlayerCommandPreprocessEvent) {
        tracking.recordCommand(event.player.uniqueId, event.player.name, event.message)
    }
}

/*
 * Maps the platform-neutral `listen` call onto Bukkit's event registration. It checks that the
 * requested type is a Bukkit `Event` and wraps the handler in an `EventExecutor` that filters by
 * type and catches errors. The executor is registered under its own empty listener, and the
 * returned closeable unregisters that listener. Integer priorities are folded onto Bukkit's five
 * levels.
 */
package net.seldario.lattice.paper

import kotlin.reflect.KClass
import net.seldario.lattice.api.host.HostEvents
import net.seldario.lattice.api.log.LatticeLogger
import org.bukkit.Bukkit
import org.bukkit.event.Event
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.plugin.EventExecutor
import org.bukkit.plugin.Plugin

/**
 * [HostEvents] for Paper.
 *
 * Registers against the real Bukkit [org.bukkit.plugin.PluginManager] through a fresh throwaway
 * [Listener], so a handler can always be detached by unregistering that listener wholesale.
 */
class PaperHostEvents(
    private val plugin: Plugin,
    private val logger: LatticeLogger,
) : HostEvents {
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> listen(
        type: KClass<T>,
        priority: Int,
        ignoreCancelled: Boolean,
        handler: (T) -> Unit,
    ): AutoCloseable {
        // Checked before the cast on the `eventType` line, so a non-event type fails at once with
        // IllegalArgumentException rather than through an unchecked cast.
        require(Event::class.java.isAssignableFrom(type.java)) {
            "${type.simpleName} is not a Bukkit event - listen() takes the server's own event types"
        }
        val eventType = type.java as Class<out Event>
        val listener = object : Listener {}
        // The executor skips any event that is not an instance of `eventType` before casting it to
        // T.
        val executor =
            EventExecutor { _, event ->
                if (!eventType.isInstance(event)) return@EventExecutor
                // A throwing handler is logged and swallowed here, so the failure does not
                // propagate into Bukkit's event dispatch.
                try {
                    handler(event as T)
                } catch (error: Throwable) {
                    logger.error("A handler for ${type.simpleName} threw", error)
                }
            }
        Bukkit.getPluginManager().registerEvent(
            eventType,
            listener,
            bukkitPriority(priority),
            executor,
            plugin,
            ignoreCancelled,
        )
        // Only the executor registered above is attached to this listener, so unregistering the
        // listener removes exactly this handler.
        return AutoCloseable { HandlerList.unregisterAll(listener) }
    }

    /**
     * Example: -5 gives LOWEST, -1 gives LOW, 1 gives HIGH, and 7 gives HIGHEST.
     */
    private fun bukkitPriority(priority: Int): EventPriority =
        when {
            priority <= -2 -> EventPriority.LOWEST
            priority == -1 -> EventPriority.LOW
            priority == 0 -> EventPriority.NORMAL
            priority == 1 -> EventPriority.HIGH
            else -> EventPriority.HIGHEST
        }
}

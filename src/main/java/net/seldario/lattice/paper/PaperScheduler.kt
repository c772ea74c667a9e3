/*
 * Maps the platform Scheduler calls onto the Bukkit scheduler for one plugin, wrapping each
 * BukkitTask so callers can check or cancel it. Durations become whole ticks, and the player and
 * world variants run on the main thread after an existence check.
 */
package net.seldario.lattice.paper

import net.seldario.lattice.api.node.Scheduler
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitTask
import java.util.UUID
import kotlin.time.Duration

/** Paper's [Scheduler] service, backed by the Bukkit scheduler. */
class PaperScheduler(private val plugin: Plugin) : Scheduler {

    override fun sync(block: () -> Unit): Scheduler.Cancellable =
        wrap(Bukkit.getScheduler().runTask(plugin, Runnable { block() }))

    override fun async(block: () -> Unit): Scheduler.Cancellable =
        wrap(Bukkit.getScheduler().runTaskAsynchronously(plugin, Runnable { block() }))

    /**
     * Durations round down to ticks with a floor of one: 120 ms gives 2 ticks and 30 ms gives 1,
     * so a zero delay still waits one tick.
     */
    override fun syncRepeating(delay: Duration, period: Duration, block: () -> Unit): Scheduler.Cancellable =
        wrap(
            Bukkit.getScheduler().runTaskTimer(plugin, Runnable { block() }, ticks(delay), ticks(period)),
        )

    override fun asyncRepeating(delay: Duration, period: Duration, block: () -> Unit): Scheduler.Cancellable =
        wrap(
            Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin,
                Runnable { block() },
                ticks(delay),
                ticks(period),
            ),
        )

    override fun asyncDelayed(delay: Duration, block: () -> Unit): Scheduler.Cancellable =
        wrap(
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, Runnable { block() }, ticks(delay)),
        )

    /**
     * The check runs on a later main-thread tick and skips block if the player is offline by then;
     * the handle cancels only that pending task.
     */
    override fun onPlayer(player: UUID, block: () -> Unit): Scheduler.Cancellable =
        sync {
            if (Bukkit.getPlayer(player) != null) block()
        }

    /**
     * block runs only if the named world is loaded when the task fires.
     */
    override fun atChunk(world: String, chunkX: Int, chunkZ: Int, block: () -> Unit): Scheduler.Cancellable =
        sync {
            if (Bukkit.getWorld(world) != null) block()
        }

    /** Converts a duration to server ticks (50 ms each), at least one. */
    private fun ticks(duration: Duration): Long = (duration.inWholeMilliseconds / 50).coerceAtLeast(1)

    private fun wrap(task: BukkitTask) = object : Scheduler.Cancellable {
        override val isCancelled: Boolean get() = task.isCancelled
        override fun cancel() = task.cancel()
    }
}

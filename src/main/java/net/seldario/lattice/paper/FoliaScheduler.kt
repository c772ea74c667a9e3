package net.seldario.lattice.paper

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import net.seldario.lattice.api.node.Scheduler
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

/**
 * The [Scheduler] port for Folia, where there is no single main thread.
 *
 * Sync work runs on the global region scheduler, and player and chunk work runs on the region
 * that owns the player or chunk.
 */
internal class FoliaScheduler(private val plugin: Plugin) : Scheduler {

    /**
     * Global region work is not tied to any region, so it must not touch region-owned entities or
     * chunks directly.
     */
    override fun sync(block: () -> Unit): Scheduler.Cancellable =
        wrap(Bukkit.getGlobalRegionScheduler().run(plugin) { block() })

    override fun async(block: () -> Unit): Scheduler.Cancellable =
        wrap(Bukkit.getAsyncScheduler().runNow(plugin) { block() })

    override fun syncRepeating(
        delay: Duration,
        period: Duration,
        block: () -> Unit,
    ): Scheduler.Cancellable =
        wrap(
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin, { block() }, ticks(delay), ticks(period),
            ),
        )

    override fun asyncRepeating(
        delay: Duration,
        period: Duration,
        block: () -> Unit,
    ): Scheduler.Cancellable =
        wrap(
            Bukkit.getAsyncScheduler().runAtFixedRate(
                plugin,
                { block() },
                delay.inWholeMilliseconds.coerceAtLeast(1L),
                period.inWholeMilliseconds.coerceAtLeast(1L),
                TimeUnit.MILLISECONDS,
            ),
        )

    override fun asyncDelayed(delay: Duration, block: () -> Unit): Scheduler.Cancellable =
        wrap(
            Bukkit.getAsyncScheduler().runDelayed(
                plugin,
                { block() },
                delay.inWholeMilliseconds.coerceAtLeast(1L),
                TimeUnit.MILLISECONDS,
            ),
        )

    override fun onPlayer(player: UUID, block: () -> Unit): Scheduler.Cancellable {
        // The work runs on the player's own region; if the player is offline or already gone,
        // nothing is scheduled and a finished handle is returned.
        val task = Bukkit.getPlayer(player)?.scheduler?.run(plugin, { block() }, null)
        return if (task != null) wrap(task) else Done
    }

    override fun atChunk(
        world: String,
        chunkX: Int,
        chunkZ: Int,
        block: () -> Unit,
    ): Scheduler.Cancellable {
        // An unknown or unloaded world name schedules nothing and returns the finished handle.
        val loaded = Bukkit.getWorld(world) ?: return Done
        return wrap(
            Bukkit.getRegionScheduler().run(plugin, loaded, chunkX, chunkZ) { block() },
        )
    }

    /**
     * Folia's region schedulers count in ticks of 50 ms, so 120 ms becomes 2 ticks; anything under
     * 50 ms, including zero or negative, is raised to 1 tick because a delay or period below 1 is
     * rejected.
     */
    private fun ticks(duration: Duration): Long = (duration.inWholeMilliseconds / 50).coerceAtLeast(1L)

    private fun wrap(task: ScheduledTask) =
        object : Scheduler.Cancellable {
            override val isCancelled: Boolean get() = task.isCancelled
            override fun cancel() = task.cancel()
        }

    /**
     * Stands in when nothing could be scheduled: it reports itself as cancelled so callers see the
     * work will never run, and cancelling it does nothing.
     */
    private object Done : Scheduler.Cancellable {
        override val isCancelled: Boolean get() = true
        override fun cancel() = Unit
    }

    companion object {
        /** Whether this server is Folia. */
        fun isFolia(): Boolean =
            try {
                // This class only exists on Folia, so its presence decides the scheduler; loading
                // it has no other effect here.
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
    }
}

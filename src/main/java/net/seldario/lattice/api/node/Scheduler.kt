package net.seldario.lattice.api.node

import java.util.UUID
import kotlin.time.Duration

/**
 * Host-neutral scheduling. On a Minecraft server "sync" means the main/server
 * thread; in a standalone JVM it is simply the primary worker.
 */
public interface Scheduler {

    /** Handle to a scheduled job. */
    public interface Cancellable : AutoCloseable {
        /**
         * True once cancel has run; close delegates to cancel, so a job used in a use block is
         * cancelled when the block exits.
         */
        public val isCancelled: Boolean
        /**
         * Stops further runs of a repeating job; whether a job already running is interrupted
         * depends on the implementation.
         */
        public fun cancel()
        /**
         * Lets a handle sit in Kotlin use or Java try-with-resources so the job cannot outlive its
         * scope.
         */
        override fun close(): Unit = cancel()
    }

    /** Run on the synchronous (main/server) thread. */
    public fun sync(block: () -> Unit): Cancellable

    /** Run on the asynchronous pool. */
    public fun async(block: () -> Unit): Cancellable

    /** Repeating synchronous task after [delay], every [period]. */
    public fun syncRepeating(delay: Duration, period: Duration, block: () -> Unit): Cancellable

    /** Repeating asynchronous task after [delay], every [period]. */
    public fun asyncRepeating(delay: Duration, period: Duration, block: () -> Unit): Cancellable

    /** One-shot asynchronous task after [delay]. */
    public fun asyncDelayed(delay: Duration, block: () -> Unit): Cancellable

    /**
     * Run on [player]'s own thread. By default this routes to [sync].
     */
    public fun onPlayer(player: UUID, block: () -> Unit): Cancellable = sync(block)

    /**
     * Run on the thread that owns the region of the given chunk. By default this
     * routes to [sync].
     */
    public fun atChunk(world: String, chunkX: Int, chunkZ: Int, block: () -> Unit): Cancellable =
        sync(block)
}

package net.seldario.lattice.core.node

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.util.concurrent.TimeUnit
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

import net.seldario.lattice.api.log.LatticeLogger

/**
 * Watches a directory tree with the platform watch service and hands Lattice a
 * single, debounced set of changes.
 *
 * Events are collected until none arrive for a short quiet period and are then
 * delivered together.
 */
class DirectoryWatcher(

    private val root: Path,

    /** Used only to name the watch thread. */
    private val name: String,
    private val logger: LatticeLogger,

    /** How long to keep collecting events after the first one. */
    private val quietMillis: Long = 300,

    private val onChanged: (Set<Change>) -> Unit,
) : AutoCloseable {

    data class Change(val path: Path, val kind: Kind) {
        enum class Kind { CHANGED, REMOVED }
    }

    private val service = FileSystems.getDefault().newWatchService()
    private val keys = mutableMapOf<WatchKey, Path>()

    @Volatile
    private var running = true

    private val thread = Thread({ loop() }, "lattice-watch-$name").apply { isDaemon = true }

    fun start() {
        Files.createDirectories(root)
        register(root)
        thread.start()
        logger.debug("Watching $root for changes")
    }

    override fun close() {
        running = false
        thread.interrupt()
        // Closing the service also releases a thread blocked in take.
        runCatching { service.close() }
    }

    /** Registers a directory and every directory under it. */
    private fun register(directory: Path) {
        try {
            val key = directory.register(
                service,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_DELETE,
            )
            // The key maps back to its directory because events only carry paths relative to it.
            keys[key] = directory
            Files.list(directory).use { entries ->
                entries.filter { it.isDirectory() }.forEach { register(it) }
            }
        } catch (error: Exception) {
            logger.warn("Could not watch $directory", error)
        }
    }

    private fun loop() {
        while (running) {
            // Null means the thread was interrupted or the service was closed, so the thread ends.
            val first = take() ?: return
            // A set, so repeated events for the same path and kind are delivered once.
            val collected = mutableSetOf<Change>()
            var key = first
            while (true) {
                collect(key, collected)
                // A false reset means the directory can no longer be watched, so its key is
                // forgotten.
                if (!key.reset()) keys.remove(key)
                // Keep draining until nothing new arrives for a quiet period.
                key = service.poll(quietMillis, TimeUnit.MILLISECONDS) ?: break
            }
            if (collected.isNotEmpty()) {
                // A failing handler is logged so the watch thread keeps running for later changes.
                try {
                    onChanged(collected)
                } catch (error: Exception) {
                    logger.error("Handling changes under $root failed", error)
                }
            }
        }
    }

    private fun take(): WatchKey? = try {
        service.take()
    } catch (error: InterruptedException) {
        null
    } catch (error: Exception) {
        null
    }

    private fun collect(key: WatchKey, into: MutableSet<Change>) {
        // Keys with no known directory have their events left unread.
        val directory = keys[key] ?: return
        for (event in key.pollEvents()) {
            val relative = event.context() as? Path ?: continue
            val path = directory.resolve(relative)
            when (event.kind()) {
                StandardWatchEventKinds.ENTRY_CREATE -> {
                    // New directories are registered as they appear, so files created inside them
                    // are also reported; files already there (a folder copied in) are reported now.
                    if (path.isDirectory()) {
                        register(path)
                        Files.walk(path).use { all -> all.filter { it.isRegularFile() }.forEach { into += Change(it, Change.Kind.CHANGED) } }
                    }
                    into += Change(path, Change.Kind.CHANGED)
                }

                StandardWatchEventKinds.ENTRY_MODIFY -> into += Change(path, Change.Kind.CHANGED)
                StandardWatchEventKinds.ENTRY_DELETE -> into += Change(path, Change.Kind.REMOVED)
            }
        }
    }
}

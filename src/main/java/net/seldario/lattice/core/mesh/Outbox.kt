package net.seldario.lattice.core.mesh

import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.core.serialize.Json

/**
 * The durable queue of unacknowledged messages.
 *
 * Every message is appended here with a synchronous write, and the file is reloaded on startup.
 *
 * The file is append-only: a `+` line adds a message, a `-` line removes one. Acknowledgement is
 * therefore a small append rather than a rewrite, and the file is compacted once removals
 * outnumber the live entries so it does not grow without bound. The live set is held in memory.
 */
class Outbox(
    private val file: Path,
    private val logger: LatticeLogger,
) {
    private val live = ConcurrentHashMap<String, Envelope>()
    /**
     * Counts removal lines written since the last compaction; it lives only in memory and is reset
     * by a compaction.
     */
    private var tombstones = 0

    init {
        Files.createDirectories(file.parent)
        if (Files.exists(file)) replay() else Files.createFile(file)
    }

    /** Unacknowledged messages still to send, oldest first. */
    fun pending(): List<Envelope> = live.values.sortedBy { it.sentAtMillis }

    val depth: Int
        get() = live.size

    /** Accept a message for delivery. Durable once this returns. */
    @Synchronized
    fun add(envelope: Envelope) {
        live[envelope.id] = envelope
        // The map is updated before the write, so if the append fails the message is still sent
        // this run but is lost on restart.
        append("+${Json.encode(envelope)}")
    }

    /** Stop retrying a message that has been accepted downstream. Idempotent. */
    @Synchronized
    fun acknowledge(id: String) {
        // A second acknowledgement of the same id writes nothing and does not count twice.
        if (live.remove(id) == null) return
        append("-$id")
        tombstones++
        if (tombstones > live.size && tombstones > 64) compact()
    }

    @Synchronized
    fun close() = compact()

    private fun append(line: String) {
        try {
            // Mode "rws" syncs each write to the storage device before returning, which is what
            // makes add durable.
            RandomAccessFile(file.toFile(), "rws").use { handle ->
                handle.seek(handle.length())
                handle.write((line + "\n").toByteArray())
            }
        } catch (e: Exception) {
            logger.error("Could not append to the outbox at $file", e)
        }
    }

    private fun replay() {
        try {
            for (line in Files.readAllLines(file)) {
                when {
                    // A line that does not decode (one torn by a crash mid-append) is skipped alone.
                    line.startsWith("+") -> try {
                        Json.decode(line.substring(1), Envelope::class).let { live[it.id] = it }
                    } catch (e: Exception) {
                        logger.warn("Skipped an unreadable line in the outbox at $file", e)
                    }
                    // Later lines win, so a removal cancels an earlier add of the same id, and an
                    // add after a removal brings it back.
                    line.startsWith("-") -> live.remove(line.substring(1))
                }
            }
            if (live.isNotEmpty()) {
                logger.info("Recovered ${live.size} unacknowledged message(s) from the outbox")
            }
            // Compacting after replay drops every removal line and cancelled add, so each start
            // begins from the live set alone.
            compact()
        } catch (e: Exception) {
            logger.error("Outbox at $file is unreadable and was reset", e)
            // A file that cannot be read is discarded whole, taking with it any messages it held.
            live.clear()
            runCatching {
                Files.deleteIfExists(file)
                Files.createFile(file)
            }
        }
    }

    /**
     * Rewrite the outbox down to its live set. Written to a sibling file and renamed into place, so
     * a crash here leaves either the old file or the new one and never neither.
     */
    private fun compact() {
        try {
            val body = live.values.joinToString("") { "+${Json.encode(it)}\n" }
            val temp = file.resolveSibling("${file.fileName}.compact")
            Files.writeString(temp, body)
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            tombstones = 0
        } catch (e: Exception) {
            logger.error("Could not compact the outbox at $file", e)
        }
    }
}

package net.seldario.lattice

import java.util.concurrent.CopyOnWriteArrayList
import net.seldario.lattice.api.log.LatticeLogger

/** Keeps every line logged to it as "LEVEL message", for tests that read what was logged. */
class Logs : LatticeLogger {
    /**
     * A copy-on-write list, so code logging from other threads can append while a test reads.
     */
    val lines = CopyOnWriteArrayList<String>()

    override fun info(message: String) { lines += "INFO $message" }

    /**
     * The cause is dropped here; error() appends its message, e.g. "ERROR Could not stop: boom".
     */
    override fun warn(message: String, cause: Throwable?) { lines += "WARN $message" }

    override fun error(message: String, cause: Throwable?) { lines += "ERROR $message" + (cause?.let { ": ${it.message}" } ?: "") }

    override fun debug(message: String) { lines += "DEBUG $message" }

    override fun toString() = lines.joinToString("\n")
}

/*
 * Maps the four `LatticeLogger` levels onto java.util.logging: info to INFO, warn to WARNING and
 * error to SEVERE. A cause is attached only when one is given.
 */
package net.seldario.lattice.paper

import java.util.logging.Level
import java.util.logging.Logger
import net.seldario.lattice.api.log.LatticeLogger
import org.bukkit.plugin.Plugin

/**
 * [LatticeLogger] over the Bukkit plugin logger, dropping `debug` unless it is switched on with
 * the `lattice.debug` system property.
 */
class PaperLogger(plugin: Plugin) : LatticeLogger {
    private val logger: Logger = plugin.logger
    /**
     * Read once at construction, so later changes to the property have no effect. `toBoolean`
     * yields true only for "true" in any case; any other value, or no value, gives false.
     */
    private val debugEnabled = System.getProperty("lattice.debug")?.toBoolean() ?: false

    override fun info(message: String) {
        logger.info(message)
    }

    override fun warn(
        message: String,
        cause: Throwable?,
    ) {
        if (cause == null) {
            logger.warning(message)
        } else {
            logger.log(Level.WARNING, message, cause)
        }
    }

    override fun error(
        message: String,
        cause: Throwable?,
    ) {
        if (cause == null) {
            logger.severe(message)
        } else {
            logger.log(Level.SEVERE, message, cause)
        }
    }

    override fun debug(message: String) {
        // Debug lines are written at INFO with a prefix, so they appear alongside ordinary plugin
        // messages.
        if (debugEnabled) logger.info("[debug] $message")
    }
}

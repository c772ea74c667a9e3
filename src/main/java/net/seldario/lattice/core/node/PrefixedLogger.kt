package net.seldario.lattice.core.node

import net.seldario.lattice.api.log.LatticeLogger

/**
 * Passes every line on to [delegate] with a `[prefix]` in front of it.
 */
internal class PrefixedLogger(
    private val delegate: LatticeLogger,
    private val prefix: String
) : LatticeLogger {
    /**
     * The cause is passed through unchanged for warn and error, so the delegate still sees the
     * original stack trace; only the message gains the prefix.
     */
    override fun info(message: String) = delegate.info("[$prefix] $message")
    override fun warn(message: String, cause: Throwable?) = delegate.warn("[$prefix] $message", cause)
    override fun error(message: String, cause: Throwable?) = delegate.error("[$prefix] $message", cause)
    override fun debug(message: String) = delegate.debug("[$prefix] $message")
}

/*
 * Declares four log levels; only warn and error take a cause, which defaults to null.
 */
package net.seldario.lattice.api.log

/** Minimal logging facade. */
interface LatticeLogger {
    fun info(message: String)
    fun warn(message: String, cause: Throwable? = null)
    fun error(message: String, cause: Throwable? = null)
    fun debug(message: String)
}

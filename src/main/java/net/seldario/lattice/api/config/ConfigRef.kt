/*
 * Gives read access to a config value and registers reload callbacks.
 */
package net.seldario.lattice.api.config

interface ConfigRef<T : Any> {
    val value: T
    fun onReload(block: (T) -> Unit)
}

package net.seldario.lattice.api.module

/**
 * Read access to the set of known modules and their states.
 */
interface ModuleDirectory {

    /** Every module currently known to this directory. */
    fun loaded(): List<ModuleEntry>

    /** The entry whose id matches [id] ignoring case, or `null` if there is none. */
    fun find(id: String): ModuleEntry? = loaded().firstOrNull { it.descriptor.id.equals(id, ignoreCase = true) }

    /** Whether [id] is currently [ModuleState.ENABLED]. */
    fun isEnabled(id: String): Boolean = find(id)?.state == ModuleState.ENABLED
}

package net.seldario.lattice.api.module

/**
 * Capability for a module whose state can be exported and imported again
 * as a flat string map.
 */
interface StatefulModule {
    /** Serializes this module's current state into a flat string map. */
    fun exportState(): Map<String, String>

    /**
     * Restores state previously produced by [exportState].
     */
    fun importState(state: Map<String, String>)
}

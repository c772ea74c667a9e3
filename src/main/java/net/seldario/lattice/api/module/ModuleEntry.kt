package net.seldario.lattice.api.module

/**
 * A single module as known to the [ModuleDirectory]: its descriptor plus its
 * current lifecycle [state].
 *
 * @property descriptor the module's descriptor.
 * @property state the module's current lifecycle state.
 */
data class ModuleEntry(
    val descriptor: ModuleDescriptor,
    val state: ModuleState,
)

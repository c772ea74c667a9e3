/*
 * Holds an ordered descriptor list and the descriptors rejected with reasons.
 */
package net.seldario.lattice.core.module

import net.seldario.lattice.api.module.ModuleDescriptor

data class ResolveResult(
    val order: List<ModuleDescriptor>,
    val rejected: List<Unresolvable>,
)

/*
 * Pairs a module descriptor with a reason string.
 */
package net.seldario.lattice.core.module

import net.seldario.lattice.api.module.ModuleDescriptor

data class Unresolvable(val descriptor: ModuleDescriptor, val reason: String)

/*
 * Exposes the runtime kernel's loaded modules through the module directory API, as descriptor and
 * state pairs.
 */
package net.seldario.lattice.core.node

import net.seldario.lattice.api.module.ModuleDirectory
import net.seldario.lattice.api.module.ModuleEntry

/** The [ModuleDirectory] backed by the runtime's kernel. */
class LatticeRuntimeModules(private val runtime: LatticeRuntime) : ModuleDirectory {
    /**
     * Rebuilt on each call, so every entry shows the module's state at call time.
     */
    override fun loaded(): List<ModuleEntry> =
        runtime.kernel.modules().map { ModuleEntry(it.descriptor, it.state) }
}

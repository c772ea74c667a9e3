package net.seldario.lattice.core.module

import java.nio.file.Path
import net.seldario.lattice.api.module.LatticeModule
import net.seldario.lattice.api.module.ModuleDescriptor
import net.seldario.lattice.api.module.ModuleState

/**
 * One loaded module.
 *
 * Immutable identity (descriptor/source/instance/context/classLoader), mutable runtime [state].
 */
class LoadedModule(
    val descriptor: ModuleDescriptor,
    val source: ModuleSource,
    /** The staged jar used for this load - null for in-memory sources. */
    val stagedJar: Path?,
    val instance: LatticeModule,
    val context: ModuleContextImpl,
    val classLoader: ModuleClassLoader,
) {
    /**
     * Shortcut for the descriptor id, the key used by DependencyGraph.
     */
    val id: String get() = descriptor.id

    /** The on-disk jar, or null for modules built from an in-memory source. */
    val jar: Path? get() = (source as? ModuleSource.Jar)?.path

    /**
     * Volatile so a state change made on one thread is seen by readers on other threads without
     * locking.
     */
    @Volatile
    var state: ModuleState = ModuleState.LOADED
        /**
         * Only code in this module may change state; callers outside read it.
         */
        internal set

    /** Why the module failed to load or enable, when [state] is [ModuleState.FAILED]. */
    @Volatile
    var failure: Throwable? = null
        internal set

    override fun toString(): String = "$descriptor [$state]"
}

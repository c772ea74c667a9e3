package net.seldario.lattice.core.node

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import net.seldario.lattice.api.module.ModuleDescriptor
import net.seldario.lattice.core.module.ModuleContextImpl

/** A reference to [LatticeRuntime.newContext], bound to a runtime. */
internal class LatticeRuntimeKernel1(receiver: Any?) : FunctionReferenceImpl(1, receiver, LatticeRuntime::class.java, "newContext", "newContext(Lnet/seldario/lattice/api/module/ModuleDescriptor;)Lnet/seldario/lattice/core/module/ModuleContextImpl;", 0), Function1<ModuleDescriptor, ModuleContextImpl> {
    /**
     * The call passes straight through to newContext on the bound runtime.
     */
    override fun invoke(p0: ModuleDescriptor): ModuleContextImpl {
        // The bound receiver must be a LatticeRuntime, or this cast throws ClassCastException.
        return (this.receiver as LatticeRuntime).newContext(p0)
    }
}

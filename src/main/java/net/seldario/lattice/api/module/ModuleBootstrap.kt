package net.seldario.lattice.api.module

/**
 * Hands the kernel's [ModuleContext] to a [LatticeModule] under construction.
 *
 * The kernel brackets construction with [constructing]; the module then takes the context
 * back out with [current].
 */
public object ModuleBootstrap {

    private val pending = ThreadLocal<ModuleContext?>()

    /** The context of the module under construction, or `null` outside one. */
    public fun current(): ModuleContext? = pending.get()

    /**
     * Runs [construct] with [context] pending, clearing it however the construction ends.
     * Nested construction on the same thread throws.
     */
    public fun <T> constructing(context: ModuleContext, construct: () -> T): T {
        // The check makes nested construction on one thread fail; otherwise an inner set would
        // overwrite the outer context and the finally's remove would clear it before the outer
        // module read it.
        check(pending.get() == null) { "Nested module construction is not supported" }
        pending.set(context)
        try {
            return construct()
        } finally {
            // This runs even when construct throws, so a failed construction never leaves a stale
            // context for a later module on this pooled thread.
            pending.remove()
        }
    }
}

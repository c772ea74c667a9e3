package net.seldario.lattice.api.service

/**
 * Resolves a service by interface. A provider may or may not be bound at any
 * given time, so [orNull] and [isPresent] are the safe accessors, with [get],
 * [onBind] and [onUnbind] as conveniences.
 */
interface ServiceHandle<T : Any> {
    /** Whether a provider is currently bound. */
    val isPresent: Boolean

    /** The current provider, or `null` if none is bound. */
    fun orNull(): T?

    /** The provider, or throws if none is bound. */
    fun get(): T = orNull() ?: error("No implementation is bound for this service")

    /** Registers [block] to receive the provider when one is bound. */
    fun onBind(block: (T) -> Unit)

    /** Registers [block] to run when a provider is unbound. */
    fun onUnbind(block: () -> Unit)
}

package net.seldario.lattice.api.config

/** Reified config access for Kotlin callers. */
inline fun <reified T : Any> ConfigRegistry.load(): T = load(T::class)

/**
 * Kotlin counterpart of load for live access: T::class is captured at the call site, so the type
 * argument must be a concrete class.
 */
inline fun <reified T : Any> ConfigRegistry.watch(): ConfigRef<T> = watch(T::class)

@file:JvmName("ServiceHandleKt")

package net.seldario.lattice.api.service

/** Runs [block] with the provider and returns its result, or `null` if none is bound. */
inline fun <T : Any, R> ServiceHandle<T>.ifPresent(block: (T) -> R): R? = orNull()?.let(block)

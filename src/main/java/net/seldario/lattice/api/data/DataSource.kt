/*
 * Defines a closable storage backend that hands out typed, named collections and reports whether
 * it is healthy.
 */
package net.seldario.lattice.api.data

import kotlin.reflect.KClass

/** A storage backend. */
interface DataSource : AutoCloseable {
    val backend: String

    /**
     * The id function derives each stored value's key from the value itself.
     */
    fun <T : Any> collection(
        name: String,
        type: KClass<T>,
        id: (T) -> Any,
    ): DataCollection<T>

    val isHealthy: Boolean
}

/** Reified collection access for Kotlin callers. */
inline fun <reified T : Any> DataSource.collection(
    name: String,
    noinline id: (T) -> Any,
): DataCollection<T> = collection(name, T::class, id)

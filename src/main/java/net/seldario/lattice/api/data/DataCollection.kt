package net.seldario.lattice.api.data

/** A named, typed object store backed by a `DataSource`. */
interface DataCollection<T : Any> {
    val name: String

    operator fun get(id: Any): T?

    fun put(value: T)

    /**
     * Ignores id and delegates to put, so the stored key comes from the value itself, not from
     * this argument.
     */
    operator fun set(
        id: Any,
        value: T,
    ) = put(value)

    /** Atomically update the value for [id], returning the new value, or null if absent. */
    fun update(
        id: Any,
        mutate: (T) -> T,
    ): T?

    /** Put a value if absent or mutate the existing value, then write it. */
    fun upsert(
        id: Any,
        create: () -> T,
        mutate: (T) -> T,
    ): T

    fun remove(id: Any)

    operator fun contains(id: Any): Boolean

    /** Decoded snapshot for high-rate read paths. */
    fun cached(): Collection<T>

    fun query(query: Query): List<T>

    /**
     * Returns at most limit matches, 100 by default.
     */
    fun find(
        limit: Int = 100,
        predicate: (T) -> Boolean,
    ): List<T>

    fun ensureIndex(vararg fields: String)

    /**
     * Returns null when the lease cannot be obtained within timeoutMillis, two seconds by default;
     * close it to release.
     */
    fun acquire(
        id: Any,
        timeoutMillis: Long = 2_000,
    ): Lease?

    fun flush()

    /** Listener receives (id, value-or-null-on-removal). */
    fun onChange(listener: (id: String, value: T?) -> Unit): AutoCloseable

    interface Lease : AutoCloseable {
        val id: String

        val isHeld: Boolean

        override fun close()
    }
}

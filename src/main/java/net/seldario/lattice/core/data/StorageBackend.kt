package net.seldario.lattice.core.data

import net.seldario.lattice.api.data.Query

/**
 * The operations a concrete storage engine provides.
 */
interface StorageBackend : AutoCloseable {

    /** The engine's name, used in log and error output. */
    val name: String

    /** The stored JSON for [id], or null if absent. */
    fun read(collection: String, id: String): String?

    /** Stores [document] under [id], replacing anything already there. */
    fun write(collection: String, id: String, document: String)

    /**
     * Deleting an absent id is not an error in SqlBackend; it updates no rows.
     */
    fun delete(collection: String, id: String)

    /**
     * Reads up to [limit] `(id, document)` pairs.
     */
    fun readAll(collection: String, limit: Int): List<Pair<String, String>>

    /**
     * Answers [query] over the collection, returning the matches as `(id, document)` pairs.
     */
    fun query(collection: String, query: Query): List<Pair<String, String>>

    /**
     * Ensures whatever index this engine uses to accelerate [query] exists.
     *
     * A no-op by default.
     */
    fun ensureIndex(collection: String, fields: List<String>) {}

    /**
     * Whether the engine is currently reachable.
     */
    fun isHealthy(): Boolean
}

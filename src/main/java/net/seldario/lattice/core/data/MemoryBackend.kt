/*
 * Keeps each collection as a concurrent map from document id to JSON text, held inside an outer
 * map keyed by collection name. Nothing outlives close() or the process, and the backend always
 * reports itself healthy.
 */
package net.seldario.lattice.core.data

import java.util.concurrent.ConcurrentHashMap
import net.seldario.lattice.api.data.Query

/** Documents in memory. */
internal class MemoryBackend : StorageBackend {

    override val name = "memory"

    private val collections = ConcurrentHashMap<String, MutableMap<String, String>>()

    /**
     * computeIfAbsent makes an empty map on first use, so reading or deleting in an unknown
     * collection leaves an empty entry behind instead of failing.
     */
    private fun documents(collection: String) =
        collections.computeIfAbsent(collection) { ConcurrentHashMap() }

    override fun read(collection: String, id: String): String? = documents(collection)[id]

    override fun write(collection: String, id: String, document: String) {
        documents(collection)[id] = document
    }

    override fun delete(collection: String, id: String) {
        documents(collection).remove(id)
    }

    /**
     * The result follows the map's iteration order, which is not insertion order, and a negative
     * limit makes take throw.
     */
    override fun readAll(collection: String, limit: Int): List<Pair<String, String>> =
        documents(collection).entries.take(limit).map { it.key to it.value }

    // No index here: every document of the collection is checked.
    override fun query(collection: String, query: Query): List<Pair<String, String>> =
        QueryEvaluator.run(documents(collection).entries.asSequence().map { it.key to it.value }, query)

    override fun isHealthy() = true

    /**
     * Drops every collection at once, so later reads return null or empty results.
     */
    override fun close() = collections.clear()
}

/*
 * Maps the storage calls onto one MongoDB database through a single client built at construction
 * and shut by close(). Each collection name selects a MongoDB collection of that database.
 * Documents go in as JSON text with the caller's id written into _id and come back with _id
 * removed, so the id travels beside the JSON, never inside it.
 */
package net.seldario.lattice.core.data

import com.mongodb.ConnectionString
import com.mongodb.MongoClientSettings
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients
import com.mongodb.client.model.Filters
import com.mongodb.client.model.Indexes
import com.mongodb.client.model.ReplaceOptions
import com.mongodb.client.model.Sorts
import java.util.concurrent.TimeUnit
import net.seldario.lattice.api.data.Query
import net.seldario.lattice.api.log.LatticeLogger
import org.bson.Document
import org.bson.UuidRepresentation

/**
 * Stores documents in MongoDB under a reserved `_id` and hands them back as JSON
 * without that field.
 */
internal class MongoBackend(
    uri: String,
    private val database: String,
    private val logger: LatticeLogger? = null
) : StorageBackend {

    override val name = "mongo"

    private val client: MongoClient = run {
        // Server selection gives up after three seconds.
        MongoClients.create(
            MongoClientSettings.builder()
                .applyConnectionString(ConnectionString(uri))
                .uuidRepresentation(UuidRepresentation.STANDARD)
                .applyToClusterSettings { it.serverSelectionTimeout(3, TimeUnit.SECONDS) }
                .build()
        )
    }

    /**
     * getCollection only returns a handle; MongoDB creates the collection itself on the first
     * write.
     */
    private fun collection(collection: String) =
        client.getDatabase(database).getCollection(collection)

    override fun read(collection: String, id: String): String? =
        collection(collection).find(Filters.eq(ID_FIELD, id)).first()?.let(::stripId)

    override fun write(collection: String, id: String, document: String) {
        // append overwrites any _id the JSON already carries, so the stored key always equals id.
        val stored = Document.parse(document).append(ID_FIELD, id)
        // With upsert the whole stored document is replaced, or inserted if absent; fields are
        // never merged with an older version.
        collection(collection).replaceOne(
            Filters.eq(ID_FIELD, id),
            stored,
            ReplaceOptions().upsert(true)
        )
    }

    override fun delete(collection: String, id: String) {
        collection(collection).deleteOne(Filters.eq(ID_FIELD, id))
    }

    /**
     * Relies on every _id being a string, as write stores it; getString fails on any other type.
     */
    override fun readAll(collection: String, limit: Int): List<Pair<String, String>> =
        collection(collection).find().limit(limit).map { it.getString(ID_FIELD) to stripId(it) }.toList()

    // Filters, limit and sort are translated into a MongoDB find.
    override fun query(collection: String, query: Query): List<Pair<String, String>> {
        // Each filter becomes one condition, and all of them are combined with AND below.
        val selector = query.filters.map { f ->
            when (f.operator) {
                Query.Operator.EQUAL -> Filters.eq(f.field, f.value)
                Query.Operator.NOT_EQUAL -> Filters.ne(f.field, f.value)
                Query.Operator.LESS_THAN -> Filters.lt(f.field, f.value)
                Query.Operator.LESS_OR_EQUAL -> Filters.lte(f.field, f.value)
                Query.Operator.GREATER_THAN -> Filters.gt(f.field, f.value)
                Query.Operator.GREATER_OR_EQUAL -> Filters.gte(f.field, f.value)
                // ne null matches only documents where the field exists and is not null, so {a:
                // null} counts as MISSING, not PRESENT.
                Query.Operator.PRESENT -> Filters.ne(f.field, null)
                Query.Operator.MISSING -> Filters.eq(f.field, null)
            }
        }

        // An empty $and is rejected by the server, so no filters means an empty document that
        // matches everything.
        var find = collection(collection).find(if (selector.isEmpty()) Document() else Filters.and(selector))
            .limit(query.limit)
        query.sort?.let { sort ->
            val order = if (sort.descending) Sorts.descending(sort.field) else Sorts.ascending(sort.field)
            // Only one sort field is supported; it is applied after the limit call, but MongoDB
            // sorts before limiting.
            find = find.sort(Sorts.orderBy(order))
        }

        return find.map { it.getString(ID_FIELD) to stripId(it) }.toList()
    }

    override fun ensureIndex(collection: String, fields: List<String>) {
        // An index needs at least one key, so an empty field list does nothing.
        if (fields.isEmpty()) return
        try {
            // A compound ascending index serves both [a] and [a, b] predicates.
            collection(collection).createIndex(Indexes.ascending(fields))
        } catch (t: Exception) {
            // A failed index build is logged, not thrown.
            logger?.warn("Could not create an index on $collection(${fields.joinToString(", ")})", t)
        }
    }

    override fun isHealthy(): Boolean = try {
        // The ping needs a server; if none is selected within the three-second timeout, the
        // exception yields false.
        client.getDatabase(database).runCommand(Document("ping", 1))
        true
    } catch (_: Exception) {
        false
    }

    override fun close() = client.close()

    private fun stripId(document: Document): String {
        // The copy keeps the document returned by the driver unchanged.
        val copy = Document(document)
        copy.remove(ID_FIELD)
        return copy.toJson()
    }

    private companion object {
        const val ID_FIELD = "_id"
    }
}

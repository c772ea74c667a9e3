package net.seldario.lattice.core.data

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import net.seldario.lattice.api.data.DataCollection
import net.seldario.lattice.api.data.DataSource
import net.seldario.lattice.api.log.LatticeLogger

/**
 * The [DataSource] over one [StorageBackend], which is fixed at construction.
 *
 * A collection is shared: each [collection] call adds a holder, each [release] drops one,
 * and the collection shuts down only when its last holder releases.
 */
class DataSourceImpl(
    private val storage: StorageBackend,
    private val leases: LeaseCoordinator,
    private val logger: LatticeLogger,
    private var publish: (collection: String, id: String, document: String?) -> Unit = { _, _, _ -> },
) : DataSource {

    private val collections = ConcurrentHashMap<String, CachingCollection<*>>()
    private val holders = ConcurrentHashMap<String, Int>()

    override val backend: String get() = storage.name

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> collection(
        name: String,
        type: KClass<T>,
        id: (T) -> Any,
    ): DataCollection<T> {
        // The holder count is raised and the collection looked up under the lock release takes,
        // so a release can never count this holder out or shut the collection it gets.
        synchronized(holders) {
            holders.merge(name, 1, Int::plus)
            // Create the single shared collection on first use; every later caller just
            // gets a handle to the same one.
            return collections.computeIfAbsent(name) { key ->
                CachingCollection(
                    name = key,
                    type = type,
                    idOf = id,
                    backend = storage,
                    leases = leases,
                    logger = logger,
                    publish = { c, docId, doc -> publish(c, docId, doc) },
                )
            } as DataCollection<T>
        }
    }

    /** Drop one holder; shut the collection down only at the last. */
    fun release(name: String) {
        // A name with no entry counts as one holder, so a release without a matching collection
        // call drops to zero and shuts down.
        val closing = synchronized(holders) {
            val remaining = holders.compute(name) { _, n -> (n ?: 1) - 1 } ?: 0
            if (remaining > 0) return
            holders.remove(name)
            // Both are removed under the lock, so a new caller after this point starts again at
            // one and creates a fresh collection.
            collections.remove(name)
        }
        closing?.shutdown()
    }

    /** Replace the callback that publishes document changes. */
    fun attachPublisher(publisher: (collection: String, id: String, document: String?) -> Unit) {
        // Collections call through a lambda that reads this field each time, so a new publisher
        // also reaches collections created earlier.
        publish = publisher
    }

    /** Apply a change published elsewhere to the matching collection, if it is open. */
    fun applyRemote(collection: String, id: String, document: String?) {
        collections[collection]?.applyRemote(id, document)
    }

    override val isHealthy: Boolean get() = storage.isHealthy()

    override fun close() {
        // Collections are shut down before the storage is closed, because they still use it until
        // then.
        collections.values.forEach { it.shutdown() }
        collections.clear()
        storage.close()
    }
}

package net.seldario.lattice.core.data

import java.util.Comparator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import net.seldario.lattice.api.data.DataCollection
import net.seldario.lattice.api.data.Query
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.core.serialize.Json

/**
 * A local-first copy of one collection.
 *
 * **get** answers from memory first and reads the backend only on a miss. **put**
 * updates memory, then queues the write for the backend. A change written on another
 * node arrives through the mesh and is applied through `applyRemote`, which updates
 * memory directly - it must not bounce back out as a broadcast of our own.
 *
 * The queue is drained in order by one writer thread; a write that fails is put
 * back at the head of the queue and retried, so no newer write for its id lands first.
 */
class CachingCollection<T : Any>(
    override val name: String,
    private val type: KClass<T>,
    private val idOf: (T) -> Any,
    private val backend: StorageBackend,
    internal val leases: LeaseCoordinator,
    private val logger: LatticeLogger,
    private val publish: (collection: String, id: String, document: String?) -> Unit,
) : DataCollection<T> {

    private val cache = ConcurrentHashMap<String, T>()
    private val pending = LinkedBlockingDeque<Write>()
    /** Writes queued and not yet landed, the one the writer is busy with included. */
    private val unfinished = AtomicInteger()
    private val listeners = CopyOnWriteArrayList<(String, T?) -> Unit>()

    @Volatile
    private var running = true

    private data class Write(val id: String, val document: String?)

    /**
     * The writer loop wakes at least once a second to recheck running, so shutdown takes effect
     * even with an empty queue.
     */
    private val writer = Thread {
        while (running) {
            val write = try {
                pending.poll(1, TimeUnit.SECONDS) ?: continue
            } catch (e: InterruptedException) {
                return@Thread
            }
            try {
                val document = write.document
                if (document == null) {
                    backend.delete(name, write.id)
                } else {
                    backend.write(name, write.id, document)
                }
                unfinished.decrementAndGet()
            } catch (e: Exception) {
                // Requeue the write at the head rather than dropping it; it is retried
                // until the backend takes it, before any later write.
                pending.putFirst(write)
                logger.error("Write of $name/${write.id} failed, will retry", e)
                // Pauses after a failure so a backend that is down is not retried in a tight loop.
                Thread.sleep(1000)
            }
        }
    }.apply {
        this.name = "lattice-data-${this@CachingCollection.name}"
        isDaemon = true
        start()
    }

    override fun get(id: Any): T? {
        val key = id.toString()
        cache[key]?.let { return it }
        val stored = try {
            backend.read(name, key)
        } catch (e: Exception) {
            logger.error("Read of $name/$key failed - treating as unavailable, not as absent", e)
            // A failed read returns null just like a missing document, so callers such as contains
            // and update cannot tell the two apart.
            return null
        } ?: return null
        val value = decode(stored, key) ?: return null
        // Only a successful decode is cached; an absent or undecodable document is read from the
        // backend again on every call.
        cache[key] = value
        return value
    }

    override fun contains(id: Any): Boolean = get(id) != null

    override fun cached(): Collection<T> = cache.values.toList()

    override fun query(query: Query): List<T> {
        // Backend hits first; matching values in memory are then added over them,
        // which also covers anything queued but not yet written.
        val hits = LinkedHashMap<String, T>()
        for ((id, document) in backend.query(name, query)) {
            decode(document, id)?.let { hits[id] = it }
        }
        for ((id, value) in cache) {
            // Memory values replace backend hits with the same id, so a put that is still queued
            // is reflected here, and a stale hit whose newer value no longer matches is dropped.
            // An id removed but not yet deleted in the backend can still come back from the
            // backend query.
            if (matches(value, query)) hits[id] = value else hits.remove(id)
        }
        val ordered = query.sort?.let { hits.values.sortedWith(comparator(it)) }
            ?: hits.values.toList()
        // The limit is applied after merging and sorting, so the backend may return up to limit
        // results and memory can add more before the cut.
        return ordered.take(query.limit)
    }

    private fun matches(value: T, query: Query): Boolean {
        if (query.filters.isEmpty()) return true
        // Every value is encoded to a map once per query; a query with no filters skips this and
        // matches everything.
        val fields = Json.toMap(value)
        return query.filters.all { filter ->
            val actual = fields[filter.field]
            when (filter.operator) {
                Query.Operator.PRESENT -> actual != null
                Query.Operator.MISSING -> actual == null
                // Equality compares text forms, so the number 1 and the string "1" count as equal.
                Query.Operator.EQUAL -> text(actual) == text(filter.value)
                Query.Operator.NOT_EQUAL -> text(actual) != text(filter.value)
                Query.Operator.LESS_THAN -> compare(actual, filter.value) < 0
                Query.Operator.LESS_OR_EQUAL -> compare(actual, filter.value) <= 0
                Query.Operator.GREATER_THAN -> compare(actual, filter.value) > 0
                Query.Operator.GREATER_OR_EQUAL -> compare(actual, filter.value) >= 0
            }
        }
    }

    private fun comparator(sort: Query.Sort): Comparator<T> {
        val ascending = Comparator<T> { a, b ->
            compare(Json.toMap(a)[sort.field], Json.toMap(b)[sort.field])
        }
        return if (sort.descending) ascending.reversed() else ascending
    }

    private fun text(value: Any?): String? = value?.toString()

    private fun compare(actual: Any?, expected: Any?): Int = when {
        actual == null && expected == null -> 0
        // Null sorts before any value, so MISSING fields count as less than everything.
        actual == null -> -1
        expected == null -> 1
        // Numbers compare by value as doubles; mixed or non-numeric values fall back to string
        // order, where "10" < "9".
        actual is Number && expected is Number -> actual.toDouble().compareTo(expected.toDouble())
        else -> actual.toString().compareTo(expected.toString())
    }

    override fun ensureIndex(vararg fields: String) {
        backend.ensureIndex(name, fields.toList())
    }

    override fun find(limit: Int, predicate: (T) -> Boolean): List<T> {
        // Cached values are checked first; backend documents not already found
        // are decoded and filtered here.
        val matches = LinkedHashMap<String, T>()
        for ((id, value) in cache) {
            if (predicate(value)) matches[id] = value
        }
        // Every stored document is read, since the first limit of them need not match.
        for ((id, document) in backend.readAll(name, Int.MAX_VALUE)) {
            // An id already matched from memory keeps the in-memory value, so a stale backend copy
            // never replaces it.
            if (id in matches) continue
            val value = decode(document, id) ?: continue
            if (predicate(value)) matches[id] = value
        }
        return matches.values.take(limit)
    }

    override fun put(value: T) {
        val id = idOf(value).toString()
        // The cache is updated before the write is queued, so a get right after put sees the new
        // value even though the backend has not been written yet.
        cache[id] = value
        val document = Json.encode(value)
        unfinished.incrementAndGet()
        pending.add(Write(id, document))
        publish(name, id, document)
        notifyChange(id, value)
    }

    override fun update(id: Any, mutate: (T) -> T): T? {
        val key = id.toString()
        // A value not held in memory is read before compute, so the backend read
        // does not run while the map's bin lock is held. An entry that is present
        // by the time compute runs wins over the value read here.
        val seed = if (cache.containsKey(key)) null else get(key) ?: return null
        val changed = cache.compute(key) { _, existing ->
            val current = existing ?: seed ?: return@compute null
            mutate(current)
        } ?: return null
        put(changed)
        return changed
    }

    override fun upsert(id: Any, create: () -> T, mutate: (T) -> T): T {
        val key = id.toString()
        // Read straight from the backend, so a failed read throws rather than looking like absence
        // and having create() overwrite the stored value.
        val seed = if (cache.containsKey(key)) null else backend.read(name, key)?.let { decode(it, key) }
        // compute holds the bin across the whole mutation, so a concurrent update
        // cannot interleave with this one and lose its change.
        val changed = cache.compute(key) { _, existing ->
            mutate(existing ?: seed ?: create())
        }!!
        put(changed)
        return changed
    }

    override fun remove(id: Any) {
        val key = id.toString()
        cache.remove(key)
        // A null document in the queue marks a delete for the writer thread.
        unfinished.incrementAndGet()
        pending.add(Write(key, null))
        publish(name, key, null)
        notifyChange(key, null)
    }

    override fun acquire(id: Any, timeoutMillis: Long): DataCollection.Lease? {
        val key = id.toString()
        if (!leases.acquire(name, key, timeoutMillis)) return null
        return object : DataCollection.Lease {
            override val id: String = key
            private var open = true

            override val isHeld: Boolean
                get() = open && leases.holds(name, key)

            override fun close() {
                // A second close does nothing, so flush and release run at most once per lease.
                if (!open) return
                open = false
                // Flush before releasing: another node must not be able to take the
                // lease while the value it protects still sits in our local queue.
                flush()
                leases.release(name, key)
            }
        }
    }

    /**
     * Wait up to ten seconds for the write queue to drain, for the places that
     * need to know a value has actually landed.
     */
    override fun flush() {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // Returns once every queued write has landed, the one the writer took off included.
        while (unfinished.get() > 0 && System.nanoTime() < deadline) {
            Thread.onSpinWait()
            Thread.sleep(5)
        }
        if (pending.isNotEmpty()) {
            logger.warn("$name still has ${pending.size} queued writes after 10s - backend is slow or down")
        }
    }

    override fun onChange(listener: (String, T?) -> Unit): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable { listeners.remove(listener) }
    }

    /**
     * Apply a write that arrived from another node. It updates the cache and
     * notifies listeners; it is neither published again nor queued for the backend.
     */
    fun applyRemote(id: String, document: String?) {
        if (document == null) {
            cache.remove(id)
            notifyChange(id, null)
            return
        }
        val value = decode(document, id) ?: return
        cache[id] = value
        notifyChange(id, value)
    }

    /** Wait for queued writes, then stop the writer thread. */
    fun shutdown() {
        flush()
        // Writes queued after the flush above, or still unwritten at its deadline, are not written
        // once the writer stops.
        running = false
        writer.interrupt()
    }

    private fun decode(document: String, id: String): T? =
        try {
            Json.decode(document, type)
        } catch (e: Exception) {
            // A document that no longer matches the schema is skipped, not thrown:
            // one bad record must not make the whole collection unusable.
            logger.error("Document $name/$id does not match ${type.simpleName} and was skipped", e)
            null
        }

    private fun notifyChange(id: String, value: T?) {
        // The list is copy-on-write, so listeners can add or remove themselves while a
        // notification is running.
        for (listener in listeners) {
            try {
                listener(id, value)
            } catch (e: Exception) {
                logger.error("A change listener on $name threw", e)
            }
        }
    }
}

package net.seldario.lattice.core.data

/**
 * The one node's exclusion: enough for a single process without a mesh.
 */
internal class LocalLeaseCoordinator : LeaseCoordinator {

    private val locks = KeyLocks()

    override fun acquire(collection: String, id: String, timeoutMillis: Long): Boolean =
        locks.acquire(key(collection, id), timeoutMillis)

    override fun release(collection: String, id: String) =
        locks.release(key(collection, id))

    override fun holds(collection: String, id: String): Boolean =
        locks.isHeld(key(collection, id))

    // Here everything is local, so there is nothing to hand over.
    override fun onHandover(handler: (collection: String, id: String) -> Boolean) = Unit

    /**
     * Keys join collection and id with a slash, so id "b" in collection "a" becomes "a/b".
     */
    private fun key(collection: String, id: String) = "$collection/$id"
}

package net.seldario.lattice.core.data

/**
 * Single-writer lease per document, keyed by {collection, id}.
 */
interface LeaseCoordinator {

    /**
     * Try to claim {collection,id}, waiting up to [timeoutMillis]; true if this node now
     * owns it.
     */
    fun acquire(collection: String, id: String, timeoutMillis: Long): Boolean

    /** Release this node's lease on {collection,id}. */
    fun release(collection: String, id: String)

    /** Is this node the current holder of {collection,id}'s lease? */
    fun holds(collection: String, id: String): Boolean

    /**
     * Register the handover callback for {collection,id}; it returns true to hand the
     * lease over or false to refuse.
     */
    fun onHandover(handler: (collection: String, id: String) -> Boolean)
}

package net.seldario.lattice.core.data

import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.mesh.Mesh
import net.seldario.lattice.api.mesh.Peer

/**
 * The mesh's exclusion: decisions between nodes, not just between threads.
 *
 * Every live peer is asked to give up the key; one that refuses makes the
 * acquire fail. A peer that does not answer counts as assent.
 */
internal class MeshLeaseCoordinator(
    private val mesh: Mesh,
    private val logger: LatticeLogger
) : LeaseCoordinator {

    private val locks = KeyLocks()
    /**
     * Guarded by synchronized(held) at every use; it records the keys this node has won across the
     * mesh.
     */
    private val held = HashSet<String>()
    /** Keys this node is asking its peers for right now; guarded like [held]. */
    private val acquiring = HashSet<String>()
    private var handover: ((String, String) -> Boolean)? = null

    /** Register the request handler. Lives as long as the returned handle. */
    fun start(): AutoCloseable =
        mesh.respond(LeaseRequest::class) { request, peer -> answer(request, peer) }

    private fun answer(request: LeaseRequest, peer: Peer): LeaseReply {
        val key = key(request.collection, request.id)

        val (ours, asking) = synchronized(held) { (key in held) to (key in acquiring) }
        // Not held here, so there is nothing to give up and the asker may proceed - unless this
        // node is asking for the same key at once: then the lower node id wins, so only one does.
        if (!ours) return LeaseReply(granted = !asking || peer.nodeId < mesh.nodeId, holder = mesh.nodeId)

        // Held here: give it up, unless the handover handler refuses.
        val handed = handover?.invoke(request.collection, request.id) ?: true
        return if (handed) {
            synchronized(held) { held.remove(key) }
            // Frees the local lock that acquire took, so local waiters on this key can proceed
            // once it has moved away.
            locks.release(key)
            logger.debug("Handed ${request.collection}/${request.id} to ${peer.nodeId}")
            LeaseReply(granted = true, holder = mesh.nodeId)
        } else {
            LeaseReply(granted = false, holder = mesh.nodeId)
        }
    }

    override fun acquire(collection: String, id: String, timeoutMillis: Long): Boolean {
        val key = key(collection, id)

        // Our own writes stay ordered no matter what the network says.
        if (!locks.acquire(key, timeoutMillis)) return false

        // Already won across the mesh, so the peers are not asked again.
        synchronized(held) { if (key in held) return true else acquiring.add(key) }

        // Only live peers other than this node are asked.
        val candidates = mesh.peers().filter { it.nodeId != mesh.nodeId && it.isAlive }
        // The timeout is split across peers: 1000 ms over 4 peers gives 250 ms each.
        val perPeer = if (candidates.isEmpty()) timeoutMillis else timeoutMillis / candidates.size

        for (peer in candidates) {
            val answer = mesh.request(peer.nodeId, LeaseRequest(collection, id), LeaseReply::class,
                perPeer.coerceAtLeast(250))
            // Only a successful reply with granted = false fails the acquire; timeouts and errors
            // count as assent.
            if (answer.isSuccess && !answer.getOrThrow().granted) {
                logger.debug("${peer.nodeId} refused to release $collection/$id")
                // The local lock is dropped on refusal so later callers are not blocked by a
                // failed attempt.
                synchronized(held) { acquiring.remove(key) }
                locks.release(key)
                return false
            }
            // A missing answer is not an argument; neither is an error.
        }

        // Recorded only after every peer has been asked; until then answer() sees the key as being
        // acquired and grants it only to a lower node id.
        synchronized(held) {
            acquiring.remove(key)
            held.add(key)
        }
        return true
    }

    override fun release(collection: String, id: String) {
        val key = key(collection, id)
        synchronized(held) { held.remove(key) }
        locks.release(key)
    }

    override fun holds(collection: String, id: String) =
        synchronized(held) { key(collection, id) in held }

    override fun onHandover(handler: (collection: String, id: String) -> Boolean) {
        this.handover = handler
    }

    private fun key(collection: String, id: String) = "$collection/$id"
}

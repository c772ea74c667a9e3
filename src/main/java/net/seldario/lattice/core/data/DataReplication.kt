package net.seldario.lattice.core.data

import net.seldario.lattice.api.mesh.Mesh
import net.seldario.lattice.api.mesh.Peer

/**
 * Carries data changes between nodes over the mesh.
 *
 * A change that arrives from the network is applied to the cache and nothing more.
 * It is never broadcast again; repeating it would let two nodes loop the same
 * message back and forth forever.
 */
class DataReplication(
    private val mesh: Mesh,
    private val data: DataSourceImpl,
) {

    /**
     * Start carrying changes in both directions.
     *
     * @return a handle that ends the subscription to changes from other nodes.
     */
    fun start(): AutoCloseable {
        // Local puts and removes go out to every peer; delivery is best effort, so a lost message
        // is not resent and that peer keeps its older value.
        data.attachPublisher { collection, id, document ->
            mesh.broadcast(DocumentChanged(collection, id, document), Mesh.Delivery.BEST_EFFORT)
        }
        // Incoming changes go only to applyRemote, which never calls the publisher, so a change
        // never echoes back out.
        return mesh.subscribe(DocumentChanged::class) { change, _: Peer ->
            data.applyRemote(change.collection, change.id, change.document)
        }
    }

}

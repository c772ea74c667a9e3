/*
 * Holds a snapshot of one mesh member's identity, endpoint, liveness state and last-seen time.
 */
package net.seldario.lattice.api.mesh

/** A peer in the mesh. */
data class Peer(
    val nodeId: String,
    val group: String,
    val region: String,
    val address: String,
    val port: Int,
    val state: State,
    val lastSeenMillis: Long,
) {
    /**
     * Only ALIVE counts, so a SUSPECT peer reports false here.
     */
    val isAlive: Boolean get() = state == State.ALIVE

    enum class State { ALIVE, SUSPECT, DEAD }
}

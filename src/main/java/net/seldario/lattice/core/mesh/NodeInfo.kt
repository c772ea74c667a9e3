package net.seldario.lattice.core.mesh

/**
 * One node on the mesh: its identity and where to reach it.
 */
data class NodeInfo(
    val nodeId: String,
    val group: String,
    val region: String,
    val address: String,
    val port: Int,
    val relay: Boolean = false,
)

package net.seldario.lattice.core.mesh

/** A peer's own record plus the nodes it knows about. */
data class Gossip(val self: NodeInfo, val known: List<NodeInfo>)

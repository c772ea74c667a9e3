package net.seldario.lattice.core.mesh

/**
 * A message being carried for another node, with its origin, type and payload.
 */
data class Relayed(
    val origin: String = "",
    val type: String = "",
    val payload: String = "",
    val reliable: Boolean = false,
)

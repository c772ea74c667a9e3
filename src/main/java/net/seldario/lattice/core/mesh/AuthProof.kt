package net.seldario.lattice.core.mesh

/** Answer to a [Challenge]. */
data class AuthProof(
  val nodeId: String = "",
  val proof: String = "",
  val nonce: String = "",
)

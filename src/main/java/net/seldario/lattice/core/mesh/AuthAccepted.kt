package net.seldario.lattice.core.mesh

/** Verdict: accepted. */
data class AuthAccepted(
  val nodeId: String = "",
  val proof: String = "",
)

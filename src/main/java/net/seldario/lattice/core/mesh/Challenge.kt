package net.seldario.lattice.core.mesh

/** Carries the [nonce] that an [AuthProof] answers. */
data class Challenge(
  val nonce: String = "",
)

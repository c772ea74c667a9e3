package net.seldario.lattice.api.mechanics

/** An action call as declared inside a [MechanicRule]. */
data class MechanicActionCall(
  val action: String = "",
  val parameters: Map<String, String> = emptyMap(),
)

package net.seldario.lattice.api.mechanics

/**
 * A data-driven rule: when [trigger] fires and the context matches the [match]
 * filters, each action in [actions] runs with its parameters.
 */
data class MechanicRule(
  val id: String = "",
  val trigger: String = "",
  val match: Map<String, String> = emptyMap(),
  val actions: List<MechanicActionCall> = emptyList(),
  val enabled: Boolean = true,
)

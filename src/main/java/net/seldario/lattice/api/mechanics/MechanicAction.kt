package net.seldario.lattice.api.mechanics

/** An atomic action the mechanics engine can run. Registered at runtime. */
interface MechanicAction {
  /**
   * The key rules name in MechanicActionCall.action to select this action.
   */
  val id: String
  fun execute(context: MechanicContext, parameters: Map<String, String>)
}

package net.seldario.lattice.api.mechanics

/**
 * The custom-mechanics engine: data-driven rules fired on triggers, built from
 * actions other plugins register via [register].
 */
interface MechanicsService {
  /** Run every rule bound to [triggerId] whose match filter satisfies [context]. */
  fun fire(triggerId: String, context: MechanicContext)

  /** Directly invoke a registered action. */
  fun callAction(actionId: String, context: MechanicContext, parameters: Map<String, String> = emptyMap())

  /** Register an action. Closing the handle unregisters it. */
  fun register(action: MechanicAction): AutoCloseable

  /**
   * Ids of the actions currently registered; an id leaves this list once its handle is closed.
   */
  fun actions(): List<String>
}

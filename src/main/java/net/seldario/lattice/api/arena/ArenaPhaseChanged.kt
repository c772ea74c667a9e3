package net.seldario.lattice.api.arena

/** phase transition of an arena instance — observable after it has occurred (not cancellable) */
data class ArenaPhaseChanged(
    val instanceId: String = "",
    val definitionId: String = "",
    val phase: ArenaPhase = ArenaPhase.WAITING,
    val previous: ArenaPhase = ArenaPhase.WAITING,
)

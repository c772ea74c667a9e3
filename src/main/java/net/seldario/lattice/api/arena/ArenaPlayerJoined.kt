package net.seldario.lattice.api.arena

import java.util.UUID

/** A player entered a specific instance. */
data class ArenaPlayerJoined(
    val instanceId: String = "",
    val definitionId: String = "",
    val uuid: UUID = ZERO,
    val asSpectator: Boolean = false,
)

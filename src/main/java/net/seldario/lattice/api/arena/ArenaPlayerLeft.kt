package net.seldario.lattice.api.arena

import java.util.UUID

/** A player left an instance. */
data class ArenaPlayerLeft(
    val instanceId: String = "",
    val definitionId: String = "",
    val uuid: UUID = ZERO,
)

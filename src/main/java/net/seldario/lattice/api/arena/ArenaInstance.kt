/*
 * Snapshot of one arena instance: its definition id, phase, players, spectators and remaining
 * seconds.
 */
package net.seldario.lattice.api.arena

import java.util.UUID

data class ArenaInstance(
    val id: String = "",
    val definitionId: String = "",
    val phase: ArenaPhase = ArenaPhase.WAITING,
    val players: Set<UUID> = emptySet(),
    val spectators: Set<UUID> = emptySet(),
    val remainingSeconds: Int = 0,
) {
    /**
     * Spectators are not counted.
     */
    val playerCount: Int get() = players.size
}

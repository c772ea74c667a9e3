package net.seldario.lattice.api.arena

/**
 * An arena type. Instances are spawned from a definition.
 */
data class ArenaDefinition(
    val id: String = "",
    val displayName: String = "",
    val minPlayers: Int = 2,
    val maxPlayers: Int = 16,
    val countdownSeconds: Int = 15,
    val endingSeconds: Int = 5,
    val resettingSeconds: Int = 3,
    val allowSpectators: Boolean = true,
    val waitingSpawn: ArenaPoint = ArenaPoint(),
    val teamSpawns: List<ArenaPoint> = listOf(ArenaPoint()),
    val settings: Map<String, String> = emptyMap(),
)

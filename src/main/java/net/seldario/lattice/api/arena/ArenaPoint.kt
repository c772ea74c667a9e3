package net.seldario.lattice.api.arena

/** A position inside an arena. */
data class ArenaPoint(
    val world: String = "world",
    val x: Double = 0.0,
    val y: Double = 64.0,
    val z: Double = 0.0,
    val yaw: Float = 0f,
    val pitch: Float = 0f,
)

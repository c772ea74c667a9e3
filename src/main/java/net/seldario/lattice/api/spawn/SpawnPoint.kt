package net.seldario.lattice.api.spawn

/** A spawn location. */
data class SpawnPoint(
    val nodeId: String = "",
    val world: String = "world",
    val x: Double = 0.0,
    val y: Double = 64.0,
    val z: Double = 0.0,
    val yaw: Float = 0f,
    val pitch: Float = 0f,
)

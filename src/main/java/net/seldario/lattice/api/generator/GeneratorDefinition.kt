package net.seldario.lattice.api.generator

/** A generator definition. */
public data class GeneratorDefinition(
    val id: String = "",
    val world: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val z: Double = 0.0,
    val material: String = "IRON_INGOT",
    val amount: Int = 1,
    val intervalSeconds: Int = 5,
    val maxStock: Int = 64,
    val settings: Map<String, String> = emptyMap(),
)

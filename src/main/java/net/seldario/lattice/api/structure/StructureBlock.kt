/*
 * Holds one block's coordinates and block data string, defaulting to air at the origin.
 */
package net.seldario.lattice.api.structure

data class StructureBlock(
    val x: Int = 0,
    val y: Int = 0,
    val z: Int = 0,
    val blockData: String = "minecraft:air",
)

package net.seldario.lattice.api.structure

/** A captured set of blocks with its size, pasteable anywhere. */
data class Structure(
    val id: String = "",
    val world: String = "",
    val sizeX: Int = 0,
    val sizeY: Int = 0,
    val sizeZ: Int = 0,
    val blocks: List<StructureBlock> = emptyList(),
)

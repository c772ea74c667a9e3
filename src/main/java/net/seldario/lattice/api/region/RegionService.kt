package net.seldario.lattice.api.region

/**
 * The contract the rest of Lattice uses to ask which regions cover a position.
 */
interface RegionService {

    /**
     * The Lattice region ids containing the given position in a world. Use
     * [regionAt] when a single answer is needed.
     */
    fun regionsAt(world: String, x: Double, y: Double, z: Double): List<String>

    /**
     * The first region [regionsAt] reports for this position, or null when there
     * is none.
     */
    fun regionAt(world: String, x: Double, y: Double, z: Double): String? =
        regionsAt(world, x, y, z).firstOrNull()

    /** Every Lattice region id in a world. */
    fun regionsIn(world: String): List<String>
}

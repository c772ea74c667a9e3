/*
 * Declares capturing a region shape as a Structure under an id, then pasting, looking up, listing
 * and deleting structures by that id.
 */
package net.seldario.lattice.api.structure

import net.seldario.lattice.api.region.RegionShape

/**
 * Capture and paste block structures (clipboards / schematics).
 */
interface StructureService {

    fun capture(id: String, world: String, shape: RegionShape): Structure

    fun paste(id: String, world: String, originX: Int, originY: Int, originZ: Int): Boolean

    fun structure(id: String): Structure?

    fun structures(): List<String>

    fun delete(id: String)
}

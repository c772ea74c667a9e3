package net.seldario.lattice.api.region

/** A position on the horizontal plane. */
data class Point(val x: Double, val z: Double)

package net.seldario.lattice.api.region

/** Region shape kinds. */
enum class ShapeType { CUBOID, POLYGON, CYLINDER, SPHERE }

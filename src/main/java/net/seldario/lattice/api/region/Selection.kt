package net.seldario.lattice.api.region

import kotlin.math.max
import kotlin.math.min

/**
 * A player's in-progress selection in one world.
 */
class Selection(val world: String) {

    val points = mutableListOf<Point>()

    /** Vertical bounds covered by the points chosen so far. */
    var minY: Double? = null
    var maxY: Double? = null

    /** Radius for a cylinder or sphere. */
    var radius: Double = 0.0

    fun first(point: Point, y: Double) {
        // Replaces the first point in place so later points keep their order.
        if (points.isEmpty()) points.add(point) else points[0] = point
        include(y)
    }

    fun second(point: Point, y: Double) {
        when (points.size) {
            // With no first point yet, the second is also stored as the first, so points[1] is
            // always this second point.
            0 -> { points.add(point); points.add(point) }
            1 -> points.add(point)
            else -> points[1] = point
        }
        include(y)
    }

    fun add(point: Point, y: Double) {
        points.add(point)
        include(y)
    }

    /** Removes the most recent point. Returns false if there was nothing to remove. */
    fun undo(): Boolean = points.removeLastOrNull() != null

    fun clear() {
        points.clear()
        minY = null
        maxY = null
        radius = 0.0
    }

    private fun include(y: Double) {
        // The band only ever widens: each new height extends it, none shrinks it.
        minY = min(minY ?: y, y)
        maxY = max(maxY ?: y, y)
    }

    /**
     * Builds the shape this selection describes, falling back to [defaultMinY] /
     * [defaultMaxY] for any height not yet recorded.
     */
    fun shape(type: ShapeType, defaultMinY: Double, defaultMaxY: Double): RegionShape {
        val low = minY ?: defaultMinY
        val high = maxY ?: defaultMaxY
        return when (type) {
            ShapeType.CUBOID -> RegionShape(type, points.take(2), low, high)
            ShapeType.POLYGON -> RegionShape(type, points.toList(), low, high)
            ShapeType.CYLINDER -> RegionShape(type, points.take(1), low, high, radius)
            ShapeType.SPHERE -> {
                // A sphere's band is rebuilt around the midpoint of the recorded heights, so the
                // selected heights set its centre and radius sets its extent.
                val centre = (low + high) / 2
                RegionShape(type, points.take(1), centre - radius, centre + radius, radius)
            }
        }
    }
}

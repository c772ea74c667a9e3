package net.seldario.lattice.api.region

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The geometry of a region.
 *
 * For surface shapes (cuboid, polygon, cylinder) [minY] and [maxY] bound the
 * region vertically. For a sphere [points] holds a single centre point and
 * [radius] the radius; the centre's height is taken halfway between [minY]
 * and [maxY].
 */
data class RegionShape(
    val type: ShapeType = ShapeType.CUBOID,
    val points: List<Point> = emptyList(),
    val minY: Double = -64.0,
    val maxY: Double = 320.0,
    val radius: Double = 0.0
) {

    companion object {

        /** A cuboid spanned by two opposite corners. */
        fun cuboid(a: Point, b: Point, minY: Double, maxY: Double) =
            RegionShape(ShapeType.CUBOID, listOf(a, b), minY, maxY)

        /** A polygon given its corners in order around the outline. */
        fun polygon(corners: List<Point>, minY: Double, maxY: Double) =
            RegionShape(ShapeType.POLYGON, corners, minY, maxY)

        /** A cylinder standing on a centre, of a given radius, up a given height. */
        fun cylinder(centre: Point, radius: Double, minY: Double, maxY: Double) =
            RegionShape(ShapeType.CYLINDER, listOf(centre), minY, maxY, radius)

        /** A sphere around a centre. [minY]/[maxY] are derived from the radius. */
        fun sphere(centre: Point, centreY: Double, radius: Double) =
            RegionShape(
                ShapeType.SPHERE,
                listOf(centre),
                minY = centreY - radius,
                maxY = centreY + radius,
                radius = radius
            )

        /** Gap between the horizontal rings drawn on a vertical structure. */
        const val RING_SPACING = 4.0

        /** Most rings drawn, however tall the structure is. */
        const val MAX_RINGS = 6

        /** Most points drawn for any one ring. */
        const val MAX_POINTS_PER_RING = 200
    }

    /**
     * Does the region contain this position.
     *
     * Y is checked against [minY]/[maxY] only for surface shapes; a sphere
     * measures it as part of the distance from its centre.
     */
    fun contains(x: Double, y: Double, z: Double): Boolean {
        // A sphere skips this band check because its minY/maxY are centre plus or minus radius, so
        // the distance test below already bounds y.
        if (type != ShapeType.SPHERE && (y < minY || y > maxY)) return false
        return when (type) {
            ShapeType.CUBOID -> {
                // Only the first two points count as corners; any further points are ignored here
                // and in the outline.
                val (a, b) = corners() ?: return false
                // Both ranges are inclusive, so a position exactly on a face or edge is inside.
                x in min(a.x, b.x)..max(a.x, b.x) && z in min(a.z, b.z)..max(a.z, b.z)
            }
            ShapeType.CYLINDER -> {
                val centre = points.firstOrNull() ?: return false
                squared(x - centre.x, z - centre.z) <= radius * radius
            }
            ShapeType.SPHERE -> {
                val centre = points.firstOrNull() ?: return false
                // The sphere keeps no centre height of its own; it is recovered from the band,
                // e.g. minY 60 and maxY 80 give a centre at 70.
                val centreY = (minY + maxY) / 2
                squared(x - centre.x, y - centreY, z - centre.z) <= radius * radius
            }
            ShapeType.POLYGON -> containsInPolygon(x, z)
        }
    }

    /**
     * Comparing squared distances against radius squared avoids a square root.
     */
    private fun squared(vararg values: Double): Double = values.sumOf { it * it }

    /** Standard ray-cast point in polygon test, on the horizontal plane. */
    private fun containsInPolygon(x: Double, z: Double): Boolean {
        if (points.size < 3) return false
        var inside = false
        var j = points.size - 1
        for (i in points.indices) {
            val a = points[i]
            val b = points[j]
            // An edge counts only when exactly one end lies above z, so horizontal edges (equal z)
            // never reach the division below.
            val straddles = (a.z > z) != (b.z > z)
            if (straddles) {
                val crossing = (b.x - a.x) * (z - a.z) / (b.z - a.z) + a.x
                // Each edge crossed to the right of x flips the state; an odd number of crossings
                // means inside.
                if (x < crossing) inside = !inside
            }
            j = i
        }
        return inside
    }

    /** True when the shape has enough points to describe a region at all. */
    fun isValid(): Boolean = when (type) {
        ShapeType.CUBOID -> points.size >= 2
        ShapeType.POLYGON -> points.size >= 3
        // A zero or negative radius is invalid even when a centre is present.
        ShapeType.CYLINDER, ShapeType.SPHERE -> points.size >= 1 && radius > 0.0
    }

    /**
     * Why this shape cannot become a region, or null when it can.
     *
     * A cuboid and a polygon count their corners; a cylinder or sphere reports
     * a missing radius first, then a missing centre.
     */
    fun problem(): String? {
        if (isValid()) return null
        return when {
            type == ShapeType.CUBOID -> "a cuboid needs two corners"
            type == ShapeType.POLYGON -> "a polygon needs at least three corners"
            // Reached only for a cylinder or sphere, so a missing radius is reported before a
            // missing centre.
            radius <= 0.0 -> "a ${type.name.lowercase()} needs a radius"
            else -> "a ${type.name.lowercase()} needs a centre"
        }
    }

    /** A short summary of the shape. */
    fun describe(): String = when (type) {
        ShapeType.CUBOID -> "cuboid, ${volume().toLong()} blocks"
        ShapeType.POLYGON -> "polygon, ${points.size} corners, y $minY to $maxY"
        ShapeType.CYLINDER -> "cylinder, radius $radius, y $minY to $maxY"
        ShapeType.SPHERE -> "sphere, radius $radius"
    }

    /** Volume in blocks. */
    fun volume(): Double {
        // At least one block high, so a flat region still has a volume.
        val height = (maxY - minY).coerceAtLeast(1.0)
        return when (type) {
            ShapeType.CUBOID -> {
                val (a, b) = corners() ?: return 0.0
                // Width and depth are at least one block each, so a cuboid with both corners on
                // one column still has a volume.
                val width = abs(b.x - a.x).coerceAtLeast(1.0)
                val depth = abs(b.z - a.z).coerceAtLeast(1.0)
                width * depth * height
            }
            ShapeType.CYLINDER -> PI * radius * radius * height
            // The sphere uses its radius alone; the height floor computed above plays no part.
            ShapeType.SPHERE -> (4.0 / 3.0) * PI * radius * radius * radius
            ShapeType.POLYGON -> polygonArea() * height
        }
    }

    private fun polygonArea(): Double {
        if (points.size < 3) return 0.0
        var sum = 0.0
        var j = points.size - 1
        for (i in points.indices) {
            // Shoelace sum over each edge from j to i; abs at the end makes the area independent
            // of winding direction.
            sum += (points[j].x + points[i].x) * (points[j].z - points[i].z)
            j = i
        }
        return abs(sum / 2)
    }

    /**
     * The points that make up the visible outline, sampled every [spacing] blocks
     * (never closer than a quarter block).
     *
     * Each point is (x, y, z).
     */
    fun outline(spacing: Double = 1.0): List<Triple<Double, Double, Double>> {
        // The quarter-block floor keeps a zero or tiny spacing from producing an unbounded number
        // of points.
        val step = spacing.coerceAtLeast(0.25)
        val tops = outlineHeights(step)

        return when (type) {
            ShapeType.CYLINDER -> {
                // Like the other branches, a shape with too few points has no outline.
                val centre = points.firstOrNull() ?: return emptyList()
                tops.flatMap { y -> circle(centre, radius, y, step) }
            }

            ShapeType.SPHERE -> sphereOutline(step)

            ShapeType.CUBOID -> {
                val (a, b) = corners() ?: return emptyList()
                val ring = listOf(
                    Point(min(a.x, b.x), min(a.z, b.z)),
                    Point(max(a.x, b.x), min(a.z, b.z)),
                    Point(max(a.x, b.x), max(a.z, b.z)),
                    Point(min(a.x, b.x), max(a.z, b.z))
                )
                edges(ring, step, tops)
            }

            ShapeType.POLYGON -> edges(points, step, tops)
        }
    }

    /**
     * The heights at which horizontal rings are drawn.
     *
     * One ring roughly every [RING_SPACING] blocks, capped at [MAX_RINGS]
     * intervals; a shape no taller than a step gets a single ring at [minY].
     */
    private fun outlineHeights(step: Double): List<Double> {
        if (type == ShapeType.SPHERE) return emptyList()
        val height = maxY - minY
        if (height <= step) return listOf(minY)
        // Sets the interval count, so there are rings+1 heights. A 20-block-tall shape gives 5
        // intervals, heights every 4 blocks; a 100-block one is capped at 6 intervals, about 16.7
        // apart.
        val rings = (height / RING_SPACING).toInt().coerceIn(1, MAX_RINGS)
        return (0..rings).map { minY + height * it / rings }
    }

    private fun edges(
        corners: List<Point>,
        step: Double,
        tops: List<Double>
    ): List<Triple<Double, Double, Double>> {
        if (corners.size < 2) return emptyList()
        val out = mutableListOf<Triple<Double, Double, Double>>()
        for (index in corners.indices) {
            val from = corners[index]
            // The modulo wraps the last corner back to the first, closing the outline.
            val to = corners[(index + 1) % corners.size]
            val length = sqrt(squared(to.x - from.x, to.z - from.z))
            // At least one segment, so even a zero-length edge emits its endpoints.
            val segments = (length / step).toInt().coerceAtLeast(1)
            // Inclusive range: each edge's end point is emitted again as the next edge's start.
            for (s in 0..segments) {
                val t = s.toDouble() / segments
                val x = from.x + (to.x - from.x) * t
                val z = from.z + (to.z - from.z) * t
                for (y in tops) out.add(Triple(x, y, z))
            }
            // Vertical posts at each corner, so a tall shape's height reads.
            if (tops.size > 1) {
                var y = tops.first()
                // Posts climb in step increments from the lowest ring and may stop short of the
                // top when the height is not a multiple of step.
                while (y <= tops.last()) {
                    out.add(Triple(from.x, y, from.z))
                    y += step
                }
            }
        }
        return out
    }

    private fun circle(
        centre: Point,
        radius: Double,
        y: Double,
        step: Double
    ): List<Triple<Double, Double, Double>> {
        val circumference = 2 * PI * radius
        // Between 8 and MAX_POINTS_PER_RING points: radius 10 at step 1 gives about 62; a tiny
        // circle still gets 8.
        val count = (circumference / step).toInt().coerceIn(8, MAX_POINTS_PER_RING)
        return (0 until count).map { i ->
            val angle = 2 * PI * i / count
            Triple(centre.x + cos(angle) * radius, y, centre.z + sin(angle) * radius)
        }
    }

    /** A horizontal great circle and two vertical ones, crossing at the centre. */
    private fun sphereOutline(step: Double): List<Triple<Double, Double, Double>> {
        val centre = points.firstOrNull() ?: return emptyList()
        val centreY = (minY + maxY) / 2
        val out = mutableListOf<Triple<Double, Double, Double>>()
        out.addAll(circle(centre, radius, centreY, step))

        val count = (2 * PI * radius / step).toInt().coerceIn(8, MAX_POINTS_PER_RING)
        for (i in 0 until count) {
            val angle = 2 * PI * i / count
            // Vertical circle in the x-y plane.
            out.add(Triple(centre.x + cos(angle) * radius, centreY + sin(angle) * radius, centre.z))
            // Vertical circle in the z-y plane; both share the top and bottom points.
            out.add(Triple(centre.x, centreY + sin(angle) * radius, centre.z + cos(angle) * radius))
        }
        return out
    }

    private fun corners(): Pair<Point, Point>? {
        if (points.size < 2) return null
        return points[0] to points[1]
    }
}

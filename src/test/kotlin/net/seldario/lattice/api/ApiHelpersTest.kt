/*
 * Tests the API helpers without a running server. It covers command argument readers and their
 * failure messages, menu paging and borders, region shape containment and problems, and
 * selections. It also covers recipe validation, mechanic contexts, punishment activity and module
 * dependency resolution. Each test builds its values directly; commands run as a console actor
 * stub.
 */
package net.seldario.lattice.api

import java.math.BigDecimal
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.command.CommandContext
import net.seldario.lattice.api.command.CommandFailure
import net.seldario.lattice.api.command.boolean
import net.seldario.lattice.api.command.decimal
import net.seldario.lattice.api.command.duration
import net.seldario.lattice.api.command.durationOrNull
import net.seldario.lattice.api.command.enum
import net.seldario.lattice.api.command.int
import net.seldario.lattice.api.command.playerOrNull
import net.seldario.lattice.api.command.senderAsPlayer
import net.seldario.lattice.api.command.string
import net.seldario.lattice.api.command.text
import net.seldario.lattice.api.command.uuidOrNull
import net.seldario.lattice.api.mechanics.MechanicContext
import net.seldario.lattice.api.menu.Menu
import net.seldario.lattice.api.menu.MenuItem
import net.seldario.lattice.api.menu.MenuKit
import net.seldario.lattice.api.module.ModuleDescriptor
import net.seldario.lattice.api.punishment.Punishment
import net.seldario.lattice.api.punishment.PunishmentType
import net.seldario.lattice.api.recipe.Recipe
import net.seldario.lattice.api.region.Point
import net.seldario.lattice.api.region.RegionShape
import net.seldario.lattice.api.region.Selection
import net.seldario.lattice.api.region.ShapeType
import net.seldario.lattice.api.text.Actor
import net.seldario.lattice.core.module.DependencyGraph

class ApiHelpersTest {
    private enum class Colour { RED, BLUE }

    /**
     * The console stub holds every permission and has no UUID, so senderAsPlayer refuses it.
     */
    private val console = object : Actor {
        override val name = "CONSOLE"
        override val uuid: UUID? = null
        override val isConsole = true
        override fun send(message: String) {}
        override fun hasPermission(permission: String) = true
    }

    /**
     * Builds a context for command "t" with the given arguments.
     */
    private fun args(vararg values: String) = CommandContext(console, Command("t"), "t", values.toList())

    /**
     * Returns the CommandFailure message; the test fails if nothing of that type is thrown.
     */
    private fun failure(block: () -> Any?) = assertFailsWith<CommandFailure> { block() }.message!!

    @Test
    fun `argument readers parse or fail with a message naming the value`() {
        // Indices 0 to 7 hold these values in order; text(5) joins indices 5 to 7.
        val ctx = args("12", "99.50", "OFF", "blue", "10m", "hello", "big", "world")
        assertEquals(12, ctx.int(0))
        assertEquals(BigDecimal("99.50"), ctx.decimal(1))
        assertFalse(ctx.boolean(2))
        assertEquals(Colour.BLUE, ctx.enum<Colour>(3))
        // "10m" reads as 600 seconds and "2w" as 14 days. A bare "90" counts as 90 seconds, while
        // the unit "min" is not accepted, so durationOrNull gives null.
        assertEquals(600.seconds, ctx.duration(4))
        assertEquals(90.seconds, args("90").durationOrNull(0))
        assertEquals(14.days, args("2w").durationOrNull(0))
        assertNull(args("10min").durationOrNull(0))
        assertEquals("hello big world", ctx.text(5))
        // "12" is not a UUID, so the reader gives null instead of failing.
        assertNull(ctx.uuidOrNull(0))

        // With no name given, text calls the missing value "message".
        assertEquals("Missing item.", failure { args().string(0, "item") })
        assertEquals("'abc' is not a whole number - count must be something like 10.", failure { args("abc").int(0, "count") })
        assertEquals("'maybe' is not yes or no - use true or false.", failure { args("maybe").boolean(0) })
        assertEquals("'green' is not a valid colour - choose one of red, blue.", failure { args("green").enum<Colour>(0, "colour") })
        assertEquals("Missing message.", failure { args("a").text(1) })
        assertContains(failure { args("ann").playerOrNull(0) }, "needs a running server")
        assertEquals("Only a player can use that.", failure { args().senderAsPlayer() })
    }

    @Test
    fun `menu kit pages, borders and page buttons`() {
        // Twenty items at nine per page make three pages. Requested index 7 is clamped to the
        // last, index 2, which holds 19 and 20. An empty list with index -1 clamps to 0.
        val page = MenuKit.page((1..20).toList(), 7, perPage = 9)
        assertEquals(listOf(19, 20), page.items)
        assertEquals(2 to 3, page.index to page.totalPages)
        assertEquals(0, MenuKit.page(emptyList<Int>(), -1, 9).index)

        val menu = Menu("<gold>&aShop", rows = 3)
        MenuKit.border(menu)
        // Three rows give 27 slots; the border fills the 9 top, the 9 bottom and the 2 ends of the
        // middle row, which is 20, leaving centre slot 13 empty.
        assertEquals(20, menu.contents().size)
        assertFalse(13 in menu.contents())
        var target = -1
        // On the last page only the previous button is placed at 18; slot 26 keeps its border
        // pane. target stays -1 because nothing is clicked.
        MenuKit.pageButtons(menu, page, 18, 26, MenuItem("ARROW"), MenuItem("ARROW")) { target = it }
        assertEquals("ARROW", menu.contents()[18]?.material)
        assertEquals("GRAY_STAINED_GLASS_PANE", menu.contents()[26]?.material, "no next page after the last")
        // Both the <gold> tag and the &a colour code are removed.
        assertEquals("Shop", MenuKit.plainTitle(menu.title))
        // Slot 27 is one past the end of a three-row menu; seven rows is over the limit.
        assertFailsWith<IllegalArgumentException> { menu.item(27, MenuItem("STONE")) }
        assertFailsWith<IllegalArgumentException> { Menu("x", rows = 7) }
        assertEquals(-1, target)
    }

    @Test
    fun `region shapes contain what lies inside them and name what they lack`() {
        // Corners may be given in either order; 10 by 10 by 10 gives volume 1000.
        val cuboid = RegionShape.cuboid(Point(10.0, 10.0), Point(0.0, 0.0), 0.0, 10.0)
        assertTrue(cuboid.contains(5.0, 5.0, 5.0))
        assertFalse(cuboid.contains(5.0, 11.0, 5.0))
        // The triangle lies below x + z = 10, so (2, 2) is inside and (8, 8) is not.
        val triangle = RegionShape.polygon(listOf(Point(0.0, 0.0), Point(10.0, 0.0), Point(0.0, 10.0)), 0.0, 10.0)
        assertTrue(triangle.contains(2.0, 1.0, 2.0))
        assertFalse(triangle.contains(8.0, 1.0, 8.0))
        // (3, 3) is about 4.24 from the centre, within radius 5, and height 2 is within 0 to 3.
        assertTrue(RegionShape.cylinder(Point(0.0, 0.0), 5.0, 0.0, 3.0).contains(3.0, 2.0, 3.0))
        // Centre height 64 and radius 4. (0, 67, 0) is 3 away, inside; (3, 67, 3) is about 5.2
        // away, outside.
        val sphere = RegionShape.sphere(Point(0.0, 0.0), 64.0, 4.0)
        assertTrue(sphere.contains(0.0, 67.0, 0.0))
        assertFalse(sphere.contains(3.0, 67.0, 3.0))
        assertEquals(1000.0, cuboid.volume())
        assertEquals("a polygon needs at least three corners", RegionShape(ShapeType.POLYGON, listOf(Point(0.0, 0.0))).problem())
        assertEquals("a sphere needs a radius", RegionShape(ShapeType.SPHERE, listOf(Point(0.0, 0.0))).problem())
        assertEquals("a cylinder needs a centre", RegionShape(ShapeType.CYLINDER, radius = 2.0).problem())
        assertEquals(emptyList(), RegionShape(ShapeType.CYLINDER, radius = 2.0).outline(), "no outline until it has a centre")
    }

    @Test
    fun `a selection builds the shape of its points and heights`() {
        val selection = Selection("world")
        // Setting the second point before the first still gives the cuboid from (0, 60, 0) to (4,
        // 70, 4). The 0 to 255 passed in is not used, because both points carry heights.
        selection.second(Point(4.0, 4.0), 70.0)
        selection.first(Point(0.0, 0.0), 60.0)
        assertEquals(RegionShape.cuboid(Point(0.0, 0.0), Point(4.0, 4.0), 60.0, 70.0), selection.shape(ShapeType.CUBOID, 0.0, 255.0))
        selection.radius = 3.0
        // The sphere is centred at height 65, midway between 60 and 70, so radius 3 gives heights
        // 62 to 68.
        assertEquals(RegionShape(ShapeType.SPHERE, listOf(Point(0.0, 0.0)), 62.0, 68.0, 3.0), selection.shape(ShapeType.SPHERE, 0.0, 255.0))
        assertTrue(selection.undo())
        selection.clear()
        // After clear, no heights are held, so the polygon takes the 1.0 and 2.0 passed in.
        assertEquals(RegionShape(ShapeType.POLYGON, emptyList(), 1.0, 2.0), selection.shape(ShapeType.POLYGON, 1.0, 2.0))
        assertFalse(selection.undo())
    }

    @Test
    fun `recipes are shaped or shapeless, with every shape key given`() {
        // A recipe with ingredients and no shape is shapeless.
        assertTrue(Recipe("plate", "Plate", "IRON_INGOT", ingredients = listOf("IRON_BLOCK")).shapeless)
        Recipe("pick", "Pick", "STONE", shape = listOf("AAA", " S ", " S "), keys = mapOf('A' to "IRON_INGOT", 'S' to "STICK"))
        fun refused(block: () -> Unit) = assertFailsWith<IllegalArgumentException> { block() }.message!!
        // Refused cases: an id with capitals, amount 65, neither shape nor ingredients, a shape
        // letter with no key, an all-blank shape and ten shapeless ingredients.
        assertContains(refused { Recipe("Bad", "x", "STONE", ingredients = listOf("DIRT")) }, "must be lowercase")
        assertContains(refused { Recipe("x", "x", "STONE", amount = 65, ingredients = listOf("DIRT")) }, "amount must be 1 to 64")
        assertContains(refused { Recipe("x", "x", "STONE") }, "not both or neither")
        assertContains(refused { Recipe("x", "x", "STONE", shape = listOf("AB"), keys = mapOf('A' to "DIRT")) }, "[B] in the shape have no key")
        assertContains(refused { Recipe("x", "x", "STONE", shape = listOf("   ")) }, "has no ingredients")
        assertContains(refused { Recipe("x", "x", "STONE", ingredients = List(10) { "DIRT" }) }, "at most nine")
    }

    @Test
    fun `mechanic contexts drop nulls, copy on change and match filters`() {
        val id = UUID.randomUUID()
        // The null-valued "skip" is dropped, so only two keys remain.
        val context = MechanicContext.of("player" to id, "amount" to 3, "skip" to null)
        assertEquals(setOf("player", "amount"), context.asMap().keys)
        assertEquals(id, context.uuid("player"))
        // 3 is not a UUID, so uuid gives null.
        assertNull(context.uuid("amount"))
        // with returns a new context, so the original still reads 3. Adding a null value adds no
        // key.
        val more = context.with("amount", 4).with("none", null)
        assertEquals(3, context.int("amount"))
        assertEquals(4.0, more.double("amount"))
        // Filter values are compared as strings, so "4" matches 4. A filter key the context lacks
        // fails the match.
        assertTrue(more.matches(mapOf("amount" to "4")))
        assertFalse(more.matches(mapOf("amount" to "4", "world" to "nether")))
    }

    @Test
    fun `a punishment is active while lasting, unrevoked and unexpired`() {
        val now = 1_000L
        // A ban with no expiry stays active, while a kick never is. An expiry equal to now has
        // already passed, and any revocation time makes it inactive.
        assertTrue(Punishment(type = PunishmentType.BAN).isActive(now))
        assertFalse(Punishment(type = PunishmentType.KICK).isActive(now))
        assertFalse(Punishment(type = PunishmentType.MUTE, expiresAtMillis = now).isActive(now))
        assertTrue(Punishment(type = PunishmentType.MUTE, expiresAtMillis = now + 1).isActive(now))
        assertFalse(Punishment(type = PunishmentType.BAN, revokedAtMillis = 5).isActive(now))
        // A target that is not a UUID gives null.
        assertNull(Punishment(target = "nope").targetUuid)
    }

    @Test
    fun `the dependency graph rejects duplicates and cycle dependants but keeps soft links`() {
        // Builds descriptors with version "1" unless given.
        fun module(id: String, depends: List<String> = emptyList(), soft: List<String> = emptyList(), version: String = "1") =
            ModuleDescriptor(id, version, 2, "Main", depends = depends, softDepends = soft)
        // The first lib is kept and the second is rejected. The loop1 and loop2 cycle rejects user
        // and, through it, above. top is rejected because mid is missing gone. extras keeps its
        // soft link to the rejected loop1.
        val result = DependencyGraph.resolve(listOf(
            module("app", depends = listOf("lib"), soft = listOf("extras")),
            module("lib"), module("lib", version = "2"),
            module("extras", soft = listOf("loop1")),
            module("loop1", depends = listOf("loop2")), module("loop2", depends = listOf("loop1")),
            module("user", depends = listOf("loop1")), module("above", depends = listOf("user")),
            module("top", depends = listOf("mid")), module("mid", depends = listOf("gone")),
        ))
        // Dependencies come before their dependants, soft ones included, so extras precedes app.
        assertEquals(listOf("lib", "extras", "app"), result.order.map { it.id })
        val reasons = result.rejected.associate { "${it.descriptor.id}@${it.descriptor.version}" to it.reason }
        // The reason names the version of the descriptor that was kept, here 1.
        assertEquals("duplicate module id 'lib' - also declared by 1", reasons["lib@2"])
        assertEquals("missing required dependency: mid", reasons["top@1"])
        assertEquals("depends on a module in a dependency cycle", reasons["user@1"])
        assertEquals("depends on a module in a dependency cycle", reasons["above@1"])
    }
}

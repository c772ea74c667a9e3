/*
 * Exercises CommandDispatcher through a small shop command tree, driving it with actors whose
 * permissions are fixed when they are built. Each test registers commands and calls dispatch or
 * complete. It then checks the lines each actor was sent, the Boolean that dispatch returned and
 * what Logs recorded.
 */
package net.seldario.lattice.core.command

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.seldario.lattice.Logs
import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.command.CommandFailure
import net.seldario.lattice.api.text.Actor

class CommandDispatcherTest {
    /**
     * A console actor has a null uuid and any other gets a random one; hasPermission grants only
     * the strings passed as granted.
     */
    private class Person(override val name: String, private vararg val granted: String, override val isConsole: Boolean = false) : Actor {
        /**
         * Every message sent to this actor, in order, so tests can read the last reply or the
         * whole exchange.
         */
        val said = mutableListOf<String>()
        override val uuid: UUID? = if (isConsole) null else UUID.randomUUID()
        override fun send(message: String) { said += message }
        override fun hasPermission(permission: String) = permission in granted
    }

    private val logs = Logs()
    private val dispatcher = CommandDispatcher(logs)

    /**
     * The tree has shop (alias store, needs shop.use) with buy (needs shop.buy), admin (needs
     * shop.admin) holding reset, which needs nothing of its own, and crash, which throws a plain
     * error.
     */
    private val shop = Command("shop", aliases = listOf("store"), permission = "shop.use", description = "The shop")
        .sub(Command("buy", permission = "shop.buy", usage = "<item> [amount]").executes { ctx ->
            val amount = ctx.arg(1)?.toIntOrNull() ?: throw CommandFailure("Amount must be a number.")
            ctx.reply("bought $amount ${ctx.requireArg(0, "item")}")
        })
        .sub(Command("admin", permission = "shop.admin").sub(Command("reset", usage = "<yes|no>").executes { it.reply("reset ${it.requireArg(0, "yes|no")}") }))
        .sub(Command("crash").executes { error("kaboom") })

    /**
     * Splits on single spaces, so the first word is the label and the rest are arguments. The
     * result is whatever dispatch returns, which is true whenever a registered label matched, even
     * if the actor was refused.
     */
    private fun run(actor: Actor, line: String): Boolean {
        val words = line.split(" ")
        return dispatcher.dispatch(actor, words[0], words.drop(1))
    }

    @Test
    fun `descends through subcommands and checks the permission at every level`() {
        dispatcher.register(shop)
        val buyer = Person("ann", "shop.use", "shop.buy")
        // The label is typed in upper case through the alias, so this passes only if aliases match
        // regardless of case.
        assertTrue(run(buyer, "STORE buy apple 3"))
        assertEquals("bought 3 apple", buyer.said.last())

        // The buyer lacks shop.admin, so admin refuses, yet dispatch still returns true.
        assertTrue(run(buyer, "shop admin reset"))
        assertContains(buyer.said.last(), "You do not have permission")
        val outsider = Person("bob")
        // bob holds nothing, so shop itself refuses and exactly one line is sent.
        run(outsider, "shop buy apple 1")
        assertContains(outsider.said.single(), "You do not have permission")
        // This console holds no permissions yet reaches reset, so console actors get past the
        // permission checks.
        val console = Person("CONSOLE", isConsole = true)
        run(console, "shop admin reset yes")
        assertEquals("reset yes", console.said.last())
        assertFalse(run(buyer, "unknown"))
    }

    @Test
    fun `a group shows help of what the actor may use, a failure shows usage, an error is logged`() {
        dispatcher.register(shop)
        val buyer = Person("ann", "shop.use", "shop.buy")
        // With no subcommand the actor gets a header with the description and one line per usable
        // child: admin is left out for lack of shop.admin, and crash is listed because it needs no
        // permission.
        run(buyer, "shop")
        assertEquals(
            listOf("<accent>/shop<muted> - <body>The shop", "<muted>  /shop <accent>buy <muted><item> [amount]", "<muted>  /shop <accent>crash"),
            buyer.said,
        )

        buyer.said.clear()
        run(buyer, "shop buy apple many")
        assertEquals(listOf("Amount must be a number.", "<muted>Usage: /shop buy <item> [amount]"), buyer.said)

        val console = Person("CONSOLE", isConsole = true)
        // The header uses the label actually typed, store, and admin has no description, so no " -
        // " part follows.
        run(console, "store admin")
        // With no argument, requireArg fails with its name, and the usage line follows.
        run(console, "store admin reset")
        assertEquals(
            listOf("<accent>/store admin", "<muted>  /store admin <accent>reset <muted><yes|no>", "Missing argument: yes|no", "<muted>Usage: /store admin reset <yes|no>"),
            console.said,
        )

        // An exception other than CommandFailure gives the actor a generic line and logs an ERROR
        // naming the command path.
        run(buyer, "shop crash")
        assertEquals("Something went wrong running that command.", buyer.said.last())
        assertTrue(logs.lines.any { it.startsWith("ERROR Command '/shop crash' threw") })
    }

    @Test
    fun `console-only commands refuse players`() {
        dispatcher.register(Command("stop-all", consoleOnly = true).executes { it.reply("stopped") })
        val player = Person("ann")
        run(player, "stop-all")
        assertEquals("That command can only be run from the console.", player.said.single())
    }

    @Test
    fun `tab completion offers permitted subcommands and usage tokens`() {
        dispatcher.register(shop)
        val admin = Person("ann", "shop.use", "shop.buy", "shop.admin")
        // An empty last word offers every child the actor may use, in sorted order.
        assertEquals(listOf("admin", "buy", "crash"), dispatcher.complete(admin, "shop", listOf("")))
        assertEquals(listOf("buy"), dispatcher.complete(Person("bob", "shop.use", "shop.buy"), "shop", listOf("b")))
        // Past the last subcommand, the usage token <yes|no> is split on the bar and its parts are
        // offered sorted.
        assertEquals(listOf("no", "yes"), dispatcher.complete(admin, "shop", listOf("admin", "reset", "")))
        // eve lacks shop.use, so nothing is offered, not even crash, which needs no permission
        // itself.
        assertEquals(emptyList(), dispatcher.complete(Person("eve"), "shop", listOf("")))
    }

    @Test
    fun `a duplicate name keeps the first command and is released with it`() {
        // register returns a handle whose close removes that command.
        val first = dispatcher.register(Command("home").executes { it.reply("first") })
        // The second command under the same name is refused with a logged warning, so the first
        // keeps answering.
        dispatcher.register(Command("home").executes { it.reply("second") })
        assertTrue(logs.lines.any { "'/home' is already registered" in it })
        val ann = Person("ann")
        run(ann, "home")
        assertEquals("first", ann.said.last())
        // Closing the first handle frees the name, and since the duplicate was never kept,
        // dispatch then finds nothing.
        first.close()
        assertFalse(run(ann, "home"))
    }
}

/*
 * Test modules that TestServer packs into jars. GreetingSettings is a config file that HelloModule
 * reads fresh through settings.value each time it is needed. HelloModule registers commands that
 * exercise config, menus, permissions and tracking, and registers a "hello" placeholder.
 * BrokenModule registers a command and then throws from enable.
 */
package net.seldario.lattice.testmodule

import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.command.CommandFailure
import net.seldario.lattice.api.config.Comment
import net.seldario.lattice.api.config.ConfigFile
import net.seldario.lattice.api.menu.Menu
import net.seldario.lattice.api.menu.MenuItem
import net.seldario.lattice.api.module.LatticeModule

@ConfigFile("greeting")
data class GreetingSettings(
    @Comment("What /hello says before the name.")
    val greeting: String = "Hello",
    val shout: Boolean = false,
)

/** A module for the tests, packed into a jar by [net.seldario.lattice.paper.TestServer.moduleJar]. */
class HelloModule : LatticeModule() {
    private val settings = config(GreetingSettings::class)

    override fun enable() {
        command(Command("hello", description = "Say hello").executes {
            val text = "${settings.value.greeting}, ${it.actor.name}! (v${descriptor.version})"
            it.reply(if (settings.value.shout) text.uppercase() else text)
        })
        // An actor with no uuid, such as the console, gets a CommandFailure message instead of a
        // menu.
        command(Command("shop").executes { ctx ->
            val player = ctx.actor.uuid?.let(players::find) ?: throw CommandFailure("Only a player can shop.")
            menus.open(player, Menu("<gold>Shop").onClose { it.send("Come again") }
                .item(11, MenuItem("DIAMOND", "<aqua>Buy", listOf("<gray>One diamond"), onClick = { it.player.send("Bought by ${it.type}") })))
        })
        command(Command("rank").executes { ctx ->
            val id = ctx.actor.uuid!!
            // Prints the permissions provider, then the actor's rank, quoted prefix, quoted suffix
            // and weight, all on one line.
            with(permissions) { ctx.reply("$provider: ${rank(id)} '${prefix(id)}' '${suffix(id)}' ${weight(id)}") }
        })
        command(Command("alts").executes { ctx -> ctx.reply("alts: " + node.tracker.alts(ctx.actor.uuid!!).joinToString { it.name }) })
        placeholder("hello") { on("greeting") { settings.value.greeting } }
    }
}

/** Registers a command, then fails to enable. */
class BrokenModule : LatticeModule() {
    override fun enable() {
        command(Command("broken").executes { it.reply("still here") })
        // The throw comes after /broken is registered, so enable fails with a command already in
        // place.
        error("boom")
    }
}

package net.seldario.lattice.testmodule

import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.config.Comment
import net.seldario.lattice.api.config.ConfigFile
import net.seldario.lattice.api.module.LatticeModule

@ConfigFile("greeting")
data class GreetingSettings(
    @Comment("What /hello says before the name.")
    val greeting: String = "Hello",
)

/** A module for the tests, packed into a jar by [net.seldario.lattice.paper.TestServer.moduleJar]. */
class HelloModule : LatticeModule() {
    private val settings = config(GreetingSettings::class)

    override fun enable() {
        command(Command("hello", description = "Say hello").executes {
            it.reply("${settings.value.greeting}, ${it.actor.name}! (v${descriptor.version})")
        })
    }
}

/** Registers a command, then fails to enable. */
class BrokenModule : LatticeModule() {
    override fun enable() {
        command(Command("broken").executes { it.reply("still here") })
        error("boom")
    }
}

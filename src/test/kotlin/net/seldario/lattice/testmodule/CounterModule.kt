package net.seldario.lattice.testmodule

import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.module.LatticeModule
import net.seldario.lattice.api.module.StatefulModule

/** Counts `/count` calls and carries the count across a hot swap. */
class CounterModule : LatticeModule(), StatefulModule {
    private var count = 0

    override fun enable() {
        // Incrementing first makes the first call report 1.
        command(Command("count").executes { it.reply("count ${++count} (v${descriptor.version})") })
    }

    /**
     * State travels as strings, so count is written here and parsed back on import.
     */
    override fun exportState() = mapOf("count" to count.toString())

    override fun importState(state: Map<String, String>) {
        // A state without "count" makes getValue throw.
        count = state.getValue("count").toInt()
    }
}

/** Does nothing; for modules that only take part in loading. */
class QuietModule : LatticeModule() {
    override fun enable() {}
}

package net.seldario.lattice.paper

import net.seldario.lattice.api.command.Command
import net.seldario.lattice.core.node.Edition
import net.seldario.lattice.core.node.LatticeRuntime
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.plugin.java.JavaPlugin

/**
 * The Paper and Folia host plugin that boots a [LatticeRuntime] with its platform ports.
 */
abstract class LatticePaperPlugin(private val edition: Edition) : JavaPlugin() {

    private lateinit var runtime: LatticeRuntime

    // Kept so the menu service can be shut down with the plugin.
    private var hostServices: PaperHostServices? = null

    override fun onEnable() {
        val logger = PaperLogger(this)
        val folia = FoliaScheduler.isFolia()

        runtime =
            LatticeRuntime(
                dataFolder.toPath(),
                if (folia) "folia" else "paper",
                logger,
                if (folia) FoliaScheduler(this) else PaperScheduler(this),
                ::registerWithServer,
                PaperPlaceholderBridge(logger)::publish,
                { node ->
                    PaperHostServices(this, node.nodeId, logger, node.platformId).also {
                        // Set from inside the runtime's factory, so it stays null if the runtime
                        // never builds host services; shutdown then skips the menus.
                        hostServices = it
                    }
                },
                edition,
            )

        try {
            runtime.start()
            // Tracking is optional; its listener is only registered when the runtime provides it.
            runtime.tracking?.let {
                server.pluginManager.registerEvents(PaperTrackingListener(it), this)
            }
        } catch (throwable: Throwable) {
            // A failed start is logged, the runtime closed and this plugin disabled rather than
            // left running half-started.
            logger.error("Lattice failed to start and has been disabled", throwable)
            // Wrapped so an error while closing a half-started runtime does not hide the original
            // failure or stop the plugin from being disabled.
            runCatching { runtime.close() }
            server.pluginManager.disablePlugin(this)
        }
    }

    override fun onDisable() {
        (hostServices?.menus as? PaperMenus)?.close()
        // Guarded because onDisable can run when onEnable never got as far as assigning the
        // runtime.
        if (::runtime.isInitialized) runtime.close()
    }

    /**
     * Serves [command] through the live command map and returns a handle that removes it again.
     *
     * Online players are sent the updated command tree after registration and after removal, so
     * the change shows up in their tab-completion without a relog.
     */
    internal fun registerWithServer(command: Command): AutoCloseable {
        val bukkitCommand =
            object : org.bukkit.command.Command(
                /* name = */ command.name,
                /* description = */ command.description,
                /* usageMessage = */ "/${command.name} ${command.usage}",
                /* aliases = */ command.aliases,
            ) {
                // Reads the runtime at call time, so commands registered during start dispatch
                // through whatever dispatcher the runtime holds when a player runs them.
                override fun execute(sender: CommandSender, label: String, args: Array<out String>): Boolean =
                    runtime.dispatcherForHost.dispatch(PaperActor(sender), label, args.toList())

                override fun tabComplete(
                    sender: CommandSender,
                    alias: String,
                    args: Array<out String>,
                ): List<String> = runtime.dispatcherForHost.complete(PaperActor(sender), alias, args.toList())
            }
        command.permission?.let { bukkitCommand.permission = it }

        val commandMap = Bukkit.getCommandMap()
        // The lowercased plugin name becomes the fallback prefix, so "name:label" stays reachable
        // even when another plugin holds the plain label.
        commandMap.register(name.lowercase(), bukkitCommand)

        // A plain register leaves labels already held by another plugin with that plugin. When the
        // command asks to override, the labels are taken directly; anything displaced is remembered
        // and put back on unload.
        val labels = (listOf(command.name) + command.aliases).map { it.lowercase() }
        val displaced = mutableMapOf<String, org.bukkit.command.Command>()
        if (command.override) {
            val known = commandMap.knownCommands
            for (label in labels) {
                val previous = known[label]
                // Skips the case where the plain register already gave this label to this command,
                // so it is not recorded as displaced and later restored over itself.
                if (previous != null && previous !== bukkitCommand) {
                    displaced[label] = previous
                    logger.info("Command '/$label' was held by ${previous.name} and is now served by Lattice")
                }
                known[label] = bukkitCommand
            }
        }

        // Sending the updated command tree is best effort; failures are ignored.
        runCatching { Bukkit.getOnlinePlayers().forEach { it.updateCommands() } }

        return AutoCloseable {
            bukkitCommand.unregister(commandMap)
            val known = commandMap.knownCommands
            for (label in labels) {
                // The two-argument remove only drops the label if it still maps to this command,
                // so a label taken over since registration is left alone.
                known.remove(label, bukkitCommand)
                // Removes the namespaced form registered under the plugin's lowercased name as the
                // fallback prefix.
                known.remove("${name.lowercase()}:$label")
            }
            // Displaced commands are restored after this command's labels are cleared, so the
            // earlier holder gets its label back.
            for ((label, previous) in displaced) known[label] = previous
            runCatching { Bukkit.getOnlinePlayers().forEach { it.updateCommands() } }
        }
    }
}

/*
 * Builds the node's admin command tree and the text that its report subcommands send back. build()
 * creates a root command whose name and alias depend on the platform id. It then attaches
 * subcommands, adding the network-only ones (tracking, peers, rollback, versions, disable) only
 * when the edition is NETWORK. Report subcommands reply one line at a time from private builders
 * that read runtime state and format it through the theme. Action subcommands call the kernel and
 * turn its Result into a success line or a danger line.
 */
package net.seldario.lattice.core.node

import java.time.Instant
import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.command.CommandContext
import net.seldario.lattice.api.command.CommandFailure
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.module.ModuleState
import net.seldario.lattice.api.text.Tone

/**
 * The admin command of this node.
 *
 * Reports license, health, modules and peers, and reloads, rolls back or
 * disables modules. The network edition gets the extra subcommands.
 */
class AdminCommand(
    private val runtime: LatticeRuntime,
    private val logger: LatticeLogger,
) {

    /**
     * Both are getters, so each access reads the runtime again instead of keeping a copy made at
     * construction.
     */
    private val theme get()   = runtime.theme
    private val network get() = runtime.edition == Edition.NETWORK

    /**
     * Returns a new tree on each call and keeps no reference to it. The edition is checked while
     * building, so network-only subcommands exist only if the edition was NETWORK at that moment.
     */
    fun build(): Command {
        // On the velocity platform the root is vlattice with alias vlat. On every other platform
        // id it is lattice with alias lat.
        val root = Command(
            name = if (runtime.platformId == "velocity") "vlattice" else "lattice",
            aliases = listOf(if (runtime.platformId == "velocity") "vlat" else "lat"),
            permission = PERMISSION,
            description = if (network) "Inspect and manage this Lattice node"
                          else "Manage Lattice",
            usage = if (network) "<doctor|modules|license|peers|track|reload|rollback|versions|disable>"
                    else "<modules|license|reload|doctor>",
        )

        //  Tracking builds its own command tree.
        if (network) root.sub(TrackingCommand(runtime.tracker, theme).build())

        // -- what is this node doing -----------------------------------------

        root.sub("license", permission = PERMISSION, usage = "[refresh]", description = "What your license key covers") {
            // Only the word refresh, in any letter case, triggers a refresh. Any other argument,
            // or none, just shows the report.
            if (it.arg(0).equals("refresh", ignoreCase = true)) {
                // A failed refresh replies with the error but does not stop the command, so the
                // report below still prints.
                runtime.refreshLicense().onFailure { e ->
                    it.reply(theme.line(Tone.DANGER, "Refresh failed: ${e.message}"))
                }
            }
            license().forEach { line -> it.reply(line) }
        }

        root.sub("doctor", permission = PERMISSION, description = if (network) "Node, storage, mesh and module health" else "Storage and module health") {
            doctor().forEach { line -> it.reply(line) }
        }

        // Lists every loaded module whatever its state, not only the enabled ones.
        root.sub("modules", permission = PERMISSION, description = "What is loaded, and what it depends on") {
            modules().forEach { line -> it.reply(line) }
        }

        if (network) {
            root.sub("peers", permission = PERMISSION, description = "Other nodes this one can see") {
                peers().forEach { line -> it.reply(line) }
            }
        }

        // -- act on the node -------------------------------------------------

        root.sub(module("reload", "<module|config>", "Reload a module's jar, or every config file") {
            val target = it.requireArg(0, "module id, or 'config'")
            // The word config, in any case, always means all config files, so it takes precedence
            // over a module whose id is spelled that way.
            if (target.equals("config", ignoreCase = true)) {
                reloadConfigs().forEach { line -> it.reply(line) }
            } else {
                it.reply(reloadModule(target))
            }
        })

        if (network) {
            root.sub(module("rollback", "<module> [version]", "Put an earlier jar of a module back") {
                val id = it.requireArg(0, "module id")
                // The version is optional and goes to the kernel as given, so the kernel decides
                // which stored jar to use when it is absent.
                val version = it.arg(1)
                runtime.kernel.rollback(id, version)
                    .onSuccess { module ->
                        it.reply(theme.line(Tone.SUCCESS, "Rolled ${module.id} back to v${module.descriptor.version}"))
                    }
                    .onFailure { e ->
                        logger.error("Rollback of '$id' failed", e)
                        it.reply(theme.line(Tone.DANGER, "Could not roll $id back: ${e.message}"))
                    }
            })

            root.sub(module("versions", "<module>", "Which earlier jars are kept") {
                val id = it.requireArg(0, "module id")
                // The list is printed in the order the kernel returns it, and the header tells the
                // user that order is newest first.
                val stored = runtime.kernel.storedVersions(id)
                if (stored.isEmpty()) {
                    it.reply(theme.line(Tone.INFO, "No earlier versions of $id are kept."))
                } else {
                    it.reply(theme.line(Tone.INFO, "Stored versions of $id, newest first:"))
                    stored.forEach { version -> it.reply(theme.render("<muted>  $version")) }
                }
            })

            root.sub(module("disable", "<module>", "Stop a module until the next restart") {
                val id = it.requireArg(0, "module id")
                // When no module has this id, the command ends with a CommandFailure instead of a
                // reply.
                val module = runtime.kernel.module(id)
                    ?: throw CommandFailure("No module '$id' is loaded. Try /lat modules.")
                runtime.kernel.disable(module)
                it.reply(theme.line(Tone.WARN, "Disabled $id. It will load again on restart unless you remove its jar."))
            })
        }

        return root
    }

    //  A subcommand taking a module id, completed from the loaded modules.
    private fun module(name: String, usage: String, description: String, block: (CommandContext) -> Unit): Command =
        Command(name, permission = PERMISSION, description = description, usage = usage)
            .completes { completion ->
                if (completion.index != 0) emptyList()
                else runtime.kernel.modules().map { it.descriptor.id }
                    .let { ids -> if (name == "reload") ids + "config" else ids }
            }
            .executes(block)

    //  -- output ---------------------------------------------------------------

    private fun doctor(): List<String> = buildList {
        val settings = runtime.settings

        // The network edition heads the report with node id, group and region. Other editions show
        // only the product name and platform id.
        add(
            if (network) theme.render(
                "<accent><bold>Node ${settings.nodeId}</bold> <muted>| group <body>${settings.group} " +
                    "<muted>| region <body>${settings.region} <muted>| ${runtime.platformId}",
            ) else theme.render("<accent><bold>Lattice</bold> <muted>| ${runtime.platformId}"),
        )

        // The health flag only picks the colour and wording. The backend name is shown either way.
        val storage = if (runtime.data.isHealthy) "<success>reachable" else "<danger>NOT REACHABLE"
        add(theme.render("<body>Storage: <accent>${runtime.data.backend} <muted>($storage<muted>)"))

        // isNetworked and the edition are separate checks. A network node with the mesh off gets a
        // "disabled" line, while other editions print no mesh line at all.
        if (runtime.isNetworked) {
            val peers = runtime.mesh.peers()
            val alive = peers.count { it.isAlive }
            val transport = if (settings.mesh.tls.enabled) "TLS" else "plaintext"

            // With 3 peers of which 2 are alive, this reads 2/3 peers alive, followed by the
            // outbox depth and the transport.
            add(theme.render("<body>Mesh: <accent>$alive/${peers.size} <body>peers alive <muted>| outbox <accent>${runtime.mesh.outboxDepth()} <muted>message(s) | $transport, authenticated"))

            if (!settings.mesh.tls.enabled) {
                add(theme.line(Tone.WARN, "Traffic between peers is readable on the network path. Turn mesh.tls on for links that leave a private network."))
            }
            // Any outbox depth above zero adds the warning, even a single queued message.
            if (runtime.mesh.outboxDepth() > 0) {
                add(theme.line(Tone.WARN, "Queued messages mean a peer is unreachable. They send when it returns."))
            }
        } else if (network) {
            add(theme.render("<muted>Mesh: disabled on this node"))
        }

        val modules = runtime.kernel.modules()
        add(theme.render("<body>Modules: <accent>${modules.count { it.state == ModuleState.ENABLED }} <body>enabled"))

        // Pairs each module id with its failure. Modules without a failure are dropped, so only
        // failing modules get a line.
        for (module in modules.mapNotNull { mod -> mod.failure?.let { mod.id to it } })
            add(theme.render("<danger>  ${module.first} reported: ${module.second.message}"))

        //  Modules whose classloader stayed reachable after a swap.
        val leaked = runtime.kernel.leakedModules()
        // The two leak lines appear only when at least one module is listed. The second line tells
        // the user where to look in a heap dump.
        if (leaked.isNotEmpty()) {
            add(theme.line(Tone.DANGER, "Classloader leaks after a swap: ${leaked.joinToString(", ")}"))
            add(theme.render("<danger>  Take a heap dump and look for references into ModuleClassLoader(<id>)."))
        }

        add(theme.render("<muted>Commands registered: <body>${runtime.commands.registered().size}"))
    }

    private fun license(): List<String> {
        val licensing = runtime.licensing
        // Without a key, the report is a single info line, and refresh time and last error are not
        // shown.
        if (!licensing.hasKey) {
            return listOf(theme.line(Tone.INFO, "No license key in lattice.yml. Free modules only."))
        }

        return buildList {
            add(theme.render("<accent><bold>License</bold>"))
            val token = licensing.token
            // A key without a valid token gets the danger line in place of the token details.
            if (token == null) {
                add(theme.render("<danger>  No valid token. Paid modules will not load."))
            } else {
                // expiresAt is read as epoch seconds. The Instant prints in ISO-8601 UTC form.
                val expires = Instant.ofEpochSecond(token.expiresAt)
                add(theme.render("<muted>  id <body>${token.license}"))
                // Entitlements are sorted so the order is stable between calls. An empty set
                // prints as none.
                add(theme.render("<muted>  modules <body>${token.entitlements.sorted().joinToString(", ").ifEmpty { "none" }}"))
                add(theme.render("<muted>  token expires <body>$expires"))
            }
            // Refresh time and last error are each added only when set. They are independent of
            // whether a token exists.
            licensing.lastRefresh?.let { add(theme.render("<muted>  last refresh <body>$it")) }
            licensing.lastError?.let   { add(theme.render("<warn>  last error: $it")) }
        }
    }

    private fun modules(): List<String> {
        val modules = runtime.kernel.modules()
        // Returns early with a hint, so the header never shows a count of zero.
        if (modules.isEmpty()) {
            return listOf(theme.line(Tone.INFO, "No modules are loaded. Put jars in modules/ and restart."))
        }

        return buildList {
            add(theme.render("<accent><bold>Modules (${modules.size})</bold>"))
            for (module in modules) {
                // No dependencies gives an empty suffix. Dependencies core and economy give " <-
                // core, economy" in muted text.
                val depends = module.descriptor.depends
                    .takeIf { it.isNotEmpty() }
                    ?.let { " <muted><- ${it.joinToString(", ")}" }
                    ?: ""
                // Only ENABLED is coloured as success. Every other state is shown in the danger
                // colour.
                val state = if (module.state == ModuleState.ENABLED) "<success>" else "<danger>"

                add(theme.render(
                    "<muted>  ${module.id} <muted>v${module.descriptor.version} " +
                        "$state[${module.state}]$depends",
                ))
            }
        }
    }

    private fun peers(): List<String> {
        // When the mesh is off, the command replies with one line instead of an empty list.
        if (!runtime.isNetworked) {
            return listOf(theme.line(Tone.INFO, "The mesh is disabled on this node."))
        }

        val peers = runtime.mesh.peers()
        return buildList {
            add(theme.render("<accent><bold>Peers (${peers.size})</bold>"))
            for (peer in peers) {
                // The node's own entry reads self instead of a last-seen time, because it is
                // matched against this runtime's node id.
                val seen = if (peer.nodeId == runtime.nodeId) "self" else "${peer.lastSeenMillis}ms ago"
                val state = if (peer.isAlive) "<success>" else "<danger>"

                add(theme.render(
                    "<muted>  ${peer.nodeId} $state[${peer.state}] " +
                        "<muted>${peer.group}/${peer.region} ${peer.address}:${peer.port} - $seen",
                ))
            }
        }
    }

    //  -- actions ---------------------------------------------------------------

    private fun reloadModule(id: String): String =
        runtime.kernel.reload(id)
            .fold(
                onSuccess = { theme.line(Tone.SUCCESS, "Reloaded ${it.id} v${it.descriptor.version}") },
                onFailure = { e ->
                    logger.error("Reload of '$id' failed", e)
                    theme.line(Tone.DANGER, "Could not reload $id: ${e.message}")
                },
            )

    private fun reloadConfigs(): List<String> {
        // Each module's reloadConfig yields pairs of file and error. They are flattened into one
        // indented line per failed file across all modules.
        val failures = runtime.kernel.modules().flatMap { module ->
            module.context.reloadConfig().map { (file, error) -> "  $file: ${error.message}" }
        }

        // With no failures, a single success line gives the module count. Otherwise a warning
        // header is followed by one danger line per failed file.
        return if (failures.isEmpty()) {
            listOf(theme.line(
                Tone.SUCCESS,
                "Reloaded config for ${runtime.kernel.modules().size} module(s).",
            ))
        } else listOf(theme.line(Tone.WARN, "Some config files did not load. The previous values are still in use:"))
            .plus(failures.map { theme.render("<danger>$it") })
    }

    private companion object {
        /**
         * The permission required by the root and by each subcommand defined in this class.
         */
        const val PERMISSION = "lattice.admin"
    }
}

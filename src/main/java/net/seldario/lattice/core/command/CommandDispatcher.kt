package net.seldario.lattice.core.command

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.command.CommandContext
import net.seldario.lattice.api.command.CommandFailure
import net.seldario.lattice.api.command.CommandRegistry
import net.seldario.lattice.api.command.CompletionContext
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.metrics.Metrics
import net.seldario.lattice.api.node.LatticeNode
import net.seldario.lattice.api.text.Actor
import net.seldario.lattice.api.text.Theme
import net.seldario.lattice.api.text.Tone

/**
 * Platform-agnostic command registry and dispatcher. Modules register [Command]s with it; the
 * host forwards incoming chat/console input and tab-completion requests to it.
 *
 * Dispatch descends through subcommands (`auth reset <player>`), runs the matched command's
 * executor, and turns a thrown [CommandFailure] into a short message back to the actor. Any other
 * exception is logged with its stack rather than shown to the player.
 *
 * ### Registration keeps the first binding
 * Registering under a name that is already taken by another command leaves the earlier binding
 * in place and logs a warning about the ignored duplicate.
 */
class CommandDispatcher(
    private val logger: LatticeLogger,
    /**
     * Per-platform binding to the host command tree. Returns an [AutoCloseable] that removes the
     * command again; it is closed together with the handle returned by [register]. Defaults to a
     * no-op for hosts with no native command tree to bind.
     */
    private val onRegister: (Command) -> AutoCloseable = { AutoCloseable {} },
    /** When present, command execs are counted and timed. */
    private val metrics: Metrics? = null,
    /**
     * The host node, exposed to commands via [CommandContext.node] and to completions via
     * [CompletionContext]. Null only where nothing needs to reach the platform.
     */
    private val node: LatticeNode? = null,
    /**
     * Theme used to render messages and help text. Looked up each time a message is rendered.
     * Defaults to no rendering (plain text) for hosts that don't ship a theme.
     */
    private val theme: () -> Theme? = { null },
) : CommandRegistry {

    private val commands = ConcurrentHashMap<String, Command>()

    override fun register(command: Command): AutoCloseable {
        val names = listOf(command.name) + command.aliases
        // Names are stored lowercased with Locale.ROOT, so lookups are case-insensitive regardless
        // of the default locale. For example, "Auth" and "auth" share one key.
        names.forEach { name ->
            val prior = commands.putIfAbsent(name.lowercase(Locale.ROOT), command)
            // putIfAbsent keeps the first registration on a conflict; warn about the ignored
            // duplicate instead of dropping it silently.
            if (prior != null && prior !== command) {
                logger.warn("Command '/$name' is already registered by another module - ignoring the duplicate")
            }
        }
        // Bind into the host command tree too. The returned handle removes the binding and every
        // name registered above, but only where the name still maps to this command, so a name
        // owned by a different module survives.
        val hostHandle = onRegister(command)
        return AutoCloseable {
            // The two-argument remove only drops the entry while it still maps to this exact
            // command, so a name that another module already held is left untouched.
            names.forEach { commands.remove(it.lowercase(Locale.ROOT), command) }
            hostHandle.close()
        }
    }

    // A command registered under several names appears once per name in the map, so distinct
    // collapses these to one entry per command.
    override fun registered(): List<Command> = commands.values.distinct()

    fun find(label: String): Command? = commands[label.lowercase(Locale.ROOT)]

    /**
     * Dispatches a command line for [actor].
     *
     * @param label the command name as typed, without the leading `/`
     * @param args the arguments that follow it
     * @return true if a command was found and given the input (even if it then sent help text or
     *   a usage error), false if nothing is registered under [label] - letting the host fall
     *   through to other plugins for command names it does not own
     */
    fun dispatch(actor: Actor, label: String, args: List<String>): Boolean {
        val root = find(label) ?: return false

        // Descend through nested subcommands for as long as the next arg names one we can use.
        var current = root
        var remaining = args
        // What was typed up to the current command, and up to its parent, for help and usage.
        var typed = label
        var parentTyped = label
        while (true) {
            // Permission is checked at every level of the descent, so a subcommand the actor may
            // not use is refused even when its parent is allowed. Console actors always pass.
            if (!allowed(actor, current)) {
                send(actor, Tone.DANGER, "You do not have permission to use that.")
                return true
            }
            val next = remaining.firstOrNull() ?: break
            // An argument that names no child ends the descent and stays in remaining, so it
            // reaches the deepest matched command as an ordinary argument.
            val sub = child(current, next) ?: break
            current = sub
            remaining = remaining.drop(1)
            parentTyped = typed
            typed = "$typed $next"
        }

        val wantsHelpForGroup = remaining.firstOrNull()?.lowercase(Locale.ROOT) in setOf("help", "?")
        // A group is shown help instead of running when asked with "help" or "?", or when it has
        // no executor of its own. A leaf command named "help" takes priority, because the descent
        // has already consumed it.
        if (current.subcommands.isNotEmpty() && (wantsHelpForGroup || !current.hasExecutor)) {
            help(actor, current, typed)
            return true
        }

        if (current.consoleOnly && !actor.isConsole) {
            send(actor, Tone.DANGER, "That command can only be run from the console.")
            return true
        }

        try {
            // Metrics are tagged with the root command's name, not the label or subcommand, so
            // aliases and nested calls are all counted under one series.
            val tags = mapOf("command" to root.name)
            val context = CommandContext(actor, current, label, remaining, node)
            if (metrics == null) {
                current.run(context)
            } else {
                metrics.count("lattice_commands_executed_total", labels = tags)
                metrics.timed("lattice_command_duration_millis", tags) { current.run(context) }
            }
        } catch (failure: CommandFailure) {
            // CommandFailure is an expected user-facing error: its message goes to the actor and
            // nothing is logged. A failure with a null message falls back to a generic line.
            send(actor, Tone.DANGER, failure.message ?: "That did not work.")
            if (current.usage.isNotBlank()) {
                // The root's own word is the label typed, alias or not.
                val line = if (current === root) "$label ${current.usage}" else usageLine(current, parentTyped)
                actor.send(render("<muted>Usage: /$line"))
            }
        } catch (error: Exception) {
            send(actor, Tone.DANGER, "Something went wrong running that command.")
            // The log line uses the full original args, not remaining, so it shows exactly what
            // was typed.
            logger.error("Command '/$label ${args.joinToString(" ")}' threw", error)
        }
        return true
    }

    private fun help(actor: Actor, command: Command, label: String) {
        actor.send(render(buildString {
            append("<accent>/").append(label)
            if (command.description.isNotBlank()) append("<muted> - <body>").append(command.description)
        }))
        val visibleChildren = command.subcommands.filter { allowed(actor, it) }
        if (visibleChildren.isEmpty()) {
            actor.send(render("<muted>  Nothing here you can use."))
            return
        }
        visibleChildren.forEach { sub ->
            actor.send(render(buildString {
                append("<muted>  /").append(label).append(" <accent>").append(sub.name)
                if (sub.usage.isNotBlank()) append(" <muted>").append(sub.usage)
                if (sub.description.isNotBlank()) append("<muted> - <body>").append(sub.description)
            }))
        }
    }

    /**
     * The usage line for [command]: [label] (what was typed before the command's own word)
     * followed by the command's usage, with the command's own name inserted when [label] does not
     * name it.
     */
    private fun usageLine(command: Command, label: String): String =
        if (command.name.equals(label, ignoreCase = true)) {
            "$label ${command.usage}".trim()
        } else {
            // Reached through an alias or a subcommand: [label] does not name this command, so
            // put the command's own name back in.
            "$label ${command.name} ${command.usage}".trim()
        }

    /**
     * Completes a partially typed command line for [actor] - the suggestions a player is shown as
     * they type. Returns subcommand names for the deepest group reachable from [args], merged with
     * the matched command's own [Command.completionsFor] suggestions. Returns nothing for an
     * unknown command or one the actor may not use.
     */
    fun complete(actor: Actor, label: String, args: List<String>): List<String> {
        val root = find(label) ?: return emptyList()
        var current = root
        if (!allowed(actor, current)) return emptyList()

        // Descend through named subcommands, stopping at the last (partial) argument token - the
        // one still being typed.
        var remaining = args
        // The last token is never descended into, even when it already matches a child, because it
        // is still being typed. For example, "auth re" completes "re" against auth's children
        // instead of treating it as a finished subcommand.
        while (remaining.size > 1) {
            val next = child(current, remaining.first()) ?: break
            // A child the actor may not use stops the descent, so its own completions are never
            // offered.
            if (!allowed(actor, next)) break
            current = next
            remaining = remaining.drop(1)
        }

        val partial = remaining.lastOrNull().orEmpty()
        // argIndex is the position of the token being typed, counted from the deepest matched
        // command. An empty args list gives 0 rather than -1.
        val argIndex = (remaining.size - 1).coerceAtLeast(0)
        // Subcommand names are suggested only for the first argument after the matched command.
        val subSuggestions = if (argIndex == 0) {
            current.subcommands.filter { allowed(actor, it) }.map { it.name }
        } else {
            emptyList()
        }
        // A command's suggestions are best-effort; one throwing must not blank the others.
        val commandSuggestions = try {
            current.completionsFor(
                CompletionContext(actor, current, label, remaining, argIndex, partial, node),
            )
        } catch (t: Throwable) {
            logger.warn("Tab completion for '/$label' failed", t)
            emptyList()
        }

        // Both lists are merged, deduplicated, filtered by prefix ignoring case, and sorted. An
        // empty partial keeps every suggestion.
        return (subSuggestions + commandSuggestions)
            .distinct()
            .filter { it.startsWith(partial, ignoreCase = true) }
            .sorted()
    }

    // A subcommand is matched by its name or any alias, ignoring case. When several match, the
    // first in declaration order wins.
    private fun child(command: Command, name: String): Command? =
        command.subcommands.firstOrNull { it.name.equals(name, ignoreCase = true) || it.aliases.any { a -> a.equals(name, ignoreCase = true) } }

    private fun send(actor: Actor, tone: Tone, text: String) {
        // With no theme, plain text is sent unchanged.
        actor.send(theme()?.line(tone, text) ?: text)
    }

    private fun render(text: String): String = theme()?.render(text) ?: text

    private fun allowed(actor: Actor, command: Command): Boolean =
        command.permission == null || actor.isConsole || actor.hasPermission(command.permission)
}

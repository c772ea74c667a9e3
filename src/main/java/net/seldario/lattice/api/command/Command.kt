package net.seldario.lattice.api.command

/**
 * A platform-independent command. Subcommands form a tree; each [Command] may
 * hold an executor and a tab completer, assigned via [executes] and [completes].
 */
class Command(
    val name: String,
    val aliases: List<String> = emptyList(),
    val permission: String? = null,
    val description: String = "",
    val usage: String = "",
    val consoleOnly: Boolean = false,
    val override: Boolean = false,
    private val children: MutableList<Command> = mutableListOf(),
    private var executor: ((CommandContext) -> Unit)? = null,
) {
    /**
     * Exposes the mutable list as read-only; later sub calls remain visible through it.
     */
    val subcommands: List<Command> get() = children

    /** True if an executor has been set on this command. */
    val hasExecutor: Boolean get() = executor != null

    /**
     * Unlike the executor, the completer is not a constructor parameter and starts unset on every
     * command.
     */
    private var completer: ((CompletionContext) -> List<String>)? = null

    /**
     * Attach a new subcommand that runs [block].
     *
     * @param name the name of the sub command
     * @param permission the permission required to access this subcommand, if any
     * @param usage the usage string for this subcommand
     * @param description optional shortcut for [Command.description]
     * @param aliases optional shortcut for [Command.aliases]
     * @param block the executor of the subcommand
     */
    fun sub(
        name: String,
        permission: String? = null,
        usage: String = "",
        description: String = "",
        aliases: List<String> = emptyList(),
        block: (CommandContext) -> Unit,
    ): Command {
        val child = Command(
            name = name,
            aliases = aliases,
            permission = permission,
            description = description,
            usage = usage,
        ).executes(block)
        children += child
        // Returns this command rather than the new child, so calls chain on the parent and the
        // child cannot be configured further here.
        return this
    }

    /** Attach an already-built subcommand. */
    fun sub(command: Command): Command {
        children += command
        return this
    }

    /** Set this command's executor. */
    fun executes(block: (CommandContext) -> Unit): Command {
        executor = block
        return this
    }

    /** Runs the executor, failing with [CommandFailure] when none is set. */
    fun run(context: CommandContext) {
        val runner =
            executor ?: throw CommandFailure("Nothing to run - see /${context.label} help.")
        runner(context)
    }

    /** Set this command's tab completer. */
    fun completes(block: (CompletionContext) -> List<String>): Command {
        completer = block
        return this
    }

    /** Completions for [context] - the assigned completer, or (when
     * [completes] didn't assign one) a basic one inferred from the
     * position's [usage] token: `<a|b|c>` choices, Boolean, or player names. */
    fun completionsFor(context: CompletionContext): List<String> =
        completer?.invoke(context) ?: usageCompletions(context)

    /**
     * Suggests values for the argument slot at [CompletionContext.index],
     * derived from that position's usage token: `<store|setting>` completes
     * the choices themselves, `<Boolean>` completes true/false, and
     * `<Player>`/`<Target>`/`<Name>` complete the names of online players.
     * Anything unrecognized completes empty.
     *
     * @param context the context to derive from
     */
    private fun usageCompletions(context: CompletionContext): List<String> {
        // A position past the last usage token, or a negative index, completes empty.
        val token = usageTokens().getOrNull(context.index) ?: return emptyList()
        // Only the outer brackets are removed, so "<Player>" and "[player]" match the same case.
        val bare = token.trim('<', '>', '[', ']')
        // A choice token completes its listed options, so "<store | setting>" gives "store" and
        // "setting", and empty options from "a||b" are dropped.
        if ('|' in bare) return bare.split('|').map(String::trim).filter(String::isNotEmpty)
        return when (bare.lowercase()) {
            "boolean" -> listOf("true", "false")
            "player", "target", "name" -> context.node?.host?.players?.online()?.map { it.name }
                ?: emptyList()

            else -> emptyList()
        }
    }

    /**
     * Splits a usage string into individual token definitions.
     *
     * @see usageCompletions
     */
    private fun usageTokens(): List<String> = usage.split(' ').filter(String::isNotBlank)
}

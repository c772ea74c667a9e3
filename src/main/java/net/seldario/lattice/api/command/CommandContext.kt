package net.seldario.lattice.api.command

import net.seldario.lattice.api.node.LatticeNode
import net.seldario.lattice.api.text.Actor

/** The context a command's executor runs with, plus helpers for reading its arguments.
 *
 * @param actor the actor that ran the command
 * @param command the command that was ran
 * @param label the label that was used to run the command
 * @param args the arguments that were passed to the command
 * @param node the node that contains the command
 */
class CommandContext(
    val actor: Actor,
    val command: Command,
    val label: String,
    val args: List<String>,
    val node: LatticeNode? = null,
) {
    /**
     * Sends a message to the actor that ran this command.
     *
     * @param message the text to send to the actor
     */
    fun reply(message: String) {
        // Goes to the actor alone, never to other listeners.
        actor.send(message)
    }

    /** The argument at [index], or null if there is none. */
    fun arg(index: Int): String? = args.getOrNull(index)

    /** The arguments from [from] on, joined with spaces. */
    fun rest(from: Int): String = args.drop(from).joinToString(" ")

    /** The argument at [index], failing with [CommandFailure] naming [name] if it is missing. */
    fun requireArg(index: Int, name: String): String =
        arg(index) ?: throw CommandFailure("Missing argument: $name")
}

package net.seldario.lattice.api.command

import net.seldario.lattice.api.node.LatticeNode
import net.seldario.lattice.api.text.Actor

/** The context used to provide tab completion suggestions for a command.
 *
 * @param actor the actor that ran the command
 * @param command the sub command that was entered
 * @param label the label that was used to run the command
 * @param args the arguments that were passed to the command up until the current cursor, if any
 * @param index the index of the focused argument
 * @param prefix the prefix of the current argument, if any
 * @param node the node that contains the command
 */
class CompletionContext(
    val actor: Actor,
    val command: Command,
    val label: String,
    val args: List<String>,
    val index: Int,
    val prefix: String,
    val node: LatticeNode? = null,
) {
    /**
     * The argument at [index], or null if there is none.
     *
     * @param index the position of the argument
     */
    fun arg(index: Int): String? = args.getOrNull(index)
}

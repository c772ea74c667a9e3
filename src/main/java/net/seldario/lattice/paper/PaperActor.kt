/*
 * Adapts a Bukkit command sender to the node's Actor, reading each property from the sender on
 * every access and passing messages through Text.render before sending.
 */
package net.seldario.lattice.paper

import java.util.UUID
import net.seldario.lattice.api.text.Actor
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player

/** A command sender as the node sees it. */
internal class PaperActor(private val sender: CommandSender) : Actor {

    override val name: String get() = sender.name
    /**
     * Only players have a UUID; console and any other sender give null.
     */
    override val uuid: UUID? get() = (sender as? Player)?.uniqueId
    override val isConsole: Boolean get() = sender is ConsoleCommandSender

    override fun send(message: String) = sender.sendMessage(Text.render(message))

    override fun hasPermission(permission: String): Boolean = sender.hasPermission(permission)
}

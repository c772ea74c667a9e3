package net.seldario.lattice.api.text

import java.util.UUID

/**
 * Something that can receive messages and hold permissions.
 */
interface Actor {
    /** The display name (player name, or console). */
    val name: String

    /** Stable identity when this actor is a player; null otherwise. */
    val uuid: UUID?

    /** True when this actor is the server console rather than a player. */
    val isConsole: Boolean

    /** Send a string to this actor. */
    fun send(message: String)

    /** True when this actor holds the given permission node. */
    fun hasPermission(permission: String): Boolean
}

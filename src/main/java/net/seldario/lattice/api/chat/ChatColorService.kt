package net.seldario.lattice.api.chat

import java.util.UUID

/**
 * The player's chat-color overlay.
 */
interface ChatColorService {
    /** The message, coloured for the given player. */
    fun wrap(uuid: UUID, message: String): String
}

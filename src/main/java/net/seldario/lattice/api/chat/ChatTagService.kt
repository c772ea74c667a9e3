package net.seldario.lattice.api.chat

import java.util.UUID

/** The player's resolved chat tag. */
interface ChatTagService {
    /** The tag for the given player. */
    fun tagOf(uuid: UUID): String
}

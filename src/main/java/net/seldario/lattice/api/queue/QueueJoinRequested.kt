package net.seldario.lattice.api.queue

import java.util.UUID

/**
 * A request that [player] join the queue for [server].
 *
 * @property player the player to move.
 * @property server the server the player queues for.
 */
data class QueueJoinRequested(val player: UUID, val server: String)

package net.seldario.lattice.api.tracking

import java.util.UUID

/**
 * A single recorded event. [sessionId] links to the owning [TrackedSession] when the event belongs
 * to one and is null otherwise. [data] carries type-specific structured fields.
 */
data class TrackedEvent(
  val id: String = "",
  val type: String = "",
  val actor: UUID? = null,
  val actorName: String? = null,
  val sessionId: String? = null,
  val nodeId: String = "",
  val atMillis: Long = 0,
  val data: Map<String, String> = emptyMap(),
)

package net.seldario.lattice.api.tracking

import java.util.UUID

/**
 * An immutable snapshot of one connection. A fresh session starts unauthenticated, with an unknown
 * protocol version and no visits; the session stays open until [endedAtMillis] is set.
 */
data class TrackedSession(
  val id: String = "",
  val uuid: UUID? = null,
  val name: String = "",
  val startedAtMillis: Long = 0,
  val endedAtMillis: Long? = null,
  val address: String? = null,
  val country: String? = null,
  val city: String? = null,
  val asn: String? = null,
  val protocolVersion: Int = -1,
  val clientBrand: String? = null,
  val locale: String? = null,
  val authenticated: Boolean = false,
  val virtualHost: String? = null,
  val visits: List<ServerVisit> = emptyList(),
  val disconnectReason: String? = null,
) {
  /**
   * Only the end time decides this, regardless of whether any visit is still open.
   */
  val isOpen: Boolean get() = endedAtMillis == null
  /**
   * Null while the session is open; otherwise end minus start, so a start of 1000 and an end of
   * 4500 gives 3500. Nothing clamps it, so an end before the start gives a negative value.
   */
  val durationMillis: Long? get() = endedAtMillis?.let { it - startedAtMillis }
  /** The node currently holding the session — the open trailing visit, if any. */
  val currentNode: String? get() = visits.lastOrNull { it.leftAtMillis == null }?.nodeId
}

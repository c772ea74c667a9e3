package net.seldario.lattice.api.tracking

/**
 * A player's stay on one backend server. Times are epoch **milliseconds**.
 *
 * @property nodeId the backend server id.
 * @property joinedAtMillis when the player entered this server.
 * @property leftAtMillis when they left; `null` while they are still on it.
 */
data class ServerVisit(
    val nodeId: String = "",
    val joinedAtMillis: Long = 0L,
    val leftAtMillis: Long? = null,
) {
    /** Time spent on this server, or `null` if the visit is still open. */
    val durationMillis: Long?
        get() = leftAtMillis?.let { it - joinedAtMillis }
}

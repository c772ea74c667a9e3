package net.seldario.lattice.api.leaderboard

import java.util.UUID

/** A source of ranked scores, identified by id. */
interface LeaderboardProvider {
    val id: String
    val displayName: String

    /**
     * Returns at most limit entries, fifteen unless the caller asks otherwise.
     */
    fun top(limit: Int = 15): List<LeaderboardEntry>

    /** Looks up a single player's score, or null if there is none. */
    fun scoreOf(uuid: UUID): Double?

    fun format(value: Double): String = value.toString()
}

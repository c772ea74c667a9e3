package net.seldario.lattice.api.stats

import java.util.UUID

/**
 * Per-player numeric statistics on named keys.
 *
 * ```
 * stats.add(uuid, "deaths")
 * stats.top("deaths", 10)
 * ```
 */
interface StatsService {
    /** Increments [key] for [uuid] by [amount] (default 1). */
    fun add(uuid: UUID, key: String, amount: Double = 1.0)

    /** The current value of [key] for [uuid]. */
    fun get(uuid: UUID, key: String): Double

    /** The leaderboard for [key], capped at [limit] (default 10). */
    fun top(key: String, limit: Int = 10): List<StatEntry>

    /** Resets [key] for [uuid]. */
    fun reset(uuid: UUID, key: String)

    /** The recorded stat keys. */
    fun keys(): List<String>
}

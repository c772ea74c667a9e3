/*
 * Declares provider registration, which returns an AutoCloseable handle, plus listing providers
 * and a nullable lookup by id.
 */
package net.seldario.lattice.api.leaderboard

interface LeaderboardService {
    fun register(provider: LeaderboardProvider): AutoCloseable
    fun providers(): List<LeaderboardProvider>
    fun provider(id: String): LeaderboardProvider?
}

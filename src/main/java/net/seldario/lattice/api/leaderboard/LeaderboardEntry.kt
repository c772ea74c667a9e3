package net.seldario.lattice.api.leaderboard

import java.util.UUID

/** One ranked row. value is the provider's raw numeric score (formatted by the provider). */
data class LeaderboardEntry(val uuid: UUID, val name: String, val value: Double)

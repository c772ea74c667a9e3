package net.seldario.lattice.api.stats

import java.util.UUID

/** One row of a leaderboard. */
data class StatEntry(val uuid: UUID, val name: String, val value: Double)

package net.seldario.lattice.api.economy

/**
 * A currency identified by [id], shown as [displayName] with [symbol];
 * [decimals] defaults to 2.
 */
data class Currency(
    val id: String,
    val displayName: String,
    val symbol: String,
    val decimals: Int = 2
)

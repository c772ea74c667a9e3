package net.seldario.lattice.api.menu

/**
 * One page of a paged [Menu]. Slice the entry list with [MenuKit.page].
 *
 * @property items the entries on this page, already sliced.
 * @property index zero-based page number.
 * @property totalPages page count.
 */
data class MenuPage<T>(
    val items: List<T>,
    val index: Int,
    val totalPages: Int,
) {
    val hasPrevious: Boolean get() = index > 0
    /**
     * With a single page, index 0 equals totalPages - 1, so neither control is shown.
     */
    val hasNext: Boolean get() = index < totalPages - 1
}

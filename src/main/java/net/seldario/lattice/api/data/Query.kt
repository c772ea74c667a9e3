/*
 * Builds a backend-neutral query immutably: every builder method returns a copy with one filter
 * appended or the sort or limit replaced, so calls chain and earlier instances stay unchanged.
 */
package net.seldario.lattice.api.data

/** Backend-neutral persistence query. */
data class Query(val filters: List<Filter> = emptyList(), val sort: Sort? = null, val limit: Int = 100) {
    data class Filter(val field: String, val operator: Operator, val value: Any? = null)

    data class Sort(val field: String, val descending: Boolean = true)

    enum class Operator {
        EQUAL,
        NOT_EQUAL,
        LESS_THAN,
        LESS_OR_EQUAL,
        GREATER_THAN,
        GREATER_OR_EQUAL,
        PRESENT,
        MISSING,
    }

    /**
     * Filters accumulate in call order and repeats are kept, e.g. eq("a", 1).eq("a", 2) holds two
     * filters.
     */
    fun where(
        field: String,
        operator: Operator,
        value: Any? = null,
    ) = copy(filters = filters + Filter(field, operator, value))

    fun eq(
        field: String,
        value: Any?,
    ) = where(field, Operator.EQUAL, value)

    fun lt(
        field: String,
        value: Any,
    ) = where(field, Operator.LESS_THAN, value)

    fun gt(
        field: String,
        value: Any,
    ) = where(field, Operator.GREATER_THAN, value)

    /**
     * The value stays null because MISSING and PRESENT need none.
     */
    fun missing(field: String) = where(field, Operator.MISSING)

    fun present(field: String) = where(field, Operator.PRESENT)

    /**
     * A second call replaces the earlier sort.
     */
    fun sortedBy(
        field: String,
        descending: Boolean = true,
    ) = copy(sort = Sort(field, descending))

    fun limit(limit: Int) = copy(limit = limit)

    companion object {
        fun of() = Query()
    }
}

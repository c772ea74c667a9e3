package net.seldario.lattice.core.data

import net.seldario.lattice.api.data.Query
import net.seldario.lattice.core.serialize.Json

/**
 * In-memory evaluation for [Query], for backends that filter in the server rather than in the
 * database.
 */
internal object QueryEvaluator {

    /** Applies [query] to [documents] and returns the matches as `(id, document)` pairs. */
    fun run(documents: Sequence<Pair<String, String>>, query: Query): List<Pair<String, String>> {
        // Filtering parses each document in full, so a query costs one parse per stored document
        // whether or not it matches.
        var results = documents
            .filter { (_, json) -> matches(json, query) }
            .toList()

        query.sort?.let { sort ->
            // Absent or null fields sort ahead of every value, numbers and text alike.
            val ordering = compareBy<Pair<String, String>, Comparable<Any>?>(nullsFirst()) { field(it.second, sort.field)?.comparable() }
            // sortedWith is stable, so documents with equal sort keys keep the order the backend
            // returned them in.
            results = results.sortedWith(if (sort.descending) ordering.reversed() else ordering)
        }
        // The limit is applied after sorting, so it picks the first matches in sort order, not the
        // first ones read.
        return results.take(query.limit)
    }

    internal fun field(document: String, name: String): Any? {
        val node = Json.mapper.readTree(document).get(name) ?: return null
        return when {
            node.isNull -> null
            // Numbers are read as doubles, so a fraction still orders them, as filters compare.
            node.isNumber -> node.asDouble()
            node.isBoolean -> node.asBoolean()
            else -> node.asText()
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun Any.comparable(): Comparable<Any> = when (this) {
        is Number -> toDouble()
        else -> toString()
    } as Comparable<Any>

    private fun matches(json: String, query: Query): Boolean {
        val root = Json.mapper.readTree(json)
        val document = Json.toMap(root)

        return query.filters.all { filter ->
            val actual = document[filter.field]
            when (filter.operator) {
                Query.Operator.PRESENT -> actual != null
                Query.Operator.MISSING -> actual == null
                Query.Operator.EQUAL -> actual.same(filter.value)
                Query.Operator.NOT_EQUAL -> !actual.same(filter.value)
                Query.Operator.LESS_THAN -> compare(actual, filter.value) < 0
                Query.Operator.LESS_OR_EQUAL -> compare(actual, filter.value) <= 0
                Query.Operator.GREATER_THAN -> compare(actual, filter.value) > 0
                Query.Operator.GREATER_OR_EQUAL -> compare(actual, filter.value) >= 0
            }
        }
    }

    // Numbers compare by value so that 80 matches 80.0; everything else compares as text.
    private fun Any?.same(expected: Any?): Boolean =
        if (this is Number && expected is Number) toDouble() == expected.toDouble()
        else this?.toString() == expected?.toString()

    private fun compare(actual: Any?, expected: Any?): Int {
        // A missing field compares as less than anything, so it passes LESS_THAN and LESS_OR_EQUAL
        // filters and fails the others.
        if (actual == null) return -1
        return if (actual is Number && expected is Number) {
            actual.toDouble().compareTo(expected.toDouble())
        } else {
            // Mixed or non-numeric values compare as text, where "10" sorts before "9".
            actual.toString().compareTo(expected.toString())
        }
    }
}

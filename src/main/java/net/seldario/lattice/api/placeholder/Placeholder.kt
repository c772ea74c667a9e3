package net.seldario.lattice.api.placeholder

import java.util.Locale

/**
 * A PlaceholderAPI-equivalent. Register one on the node:
 *
 * ```kotlin
 * node.placeholders.register(
 *     Placeholder("myapp")
 *         .prefixed("coins_") { player, currency -> ledger.balance(player?.uuid, currency) }
 *         .on("name") { it?.name }
 * )
 * ```
 */
public class Placeholder(
    public val identifier: String,
    public val author: String = "Lattice",
    public val version: String = "1.0.0",
) {
    /**
     * Exact parameters keyed in lowercase, so lookups are case-insensitive; registering the same
     * parameter again replaces the handler.
     */
    private val exact = LinkedHashMap<String, (PlaceholderSubject?) -> Any?>()
    /**
     * Insertion-ordered prefixes; order only affects parameters(), since resolve picks by length.
     */
    private val prefixes = LinkedHashMap<String, (PlaceholderSubject?, String) -> Any?>()
    /**
     * Only one fallback is kept; a later otherwise call replaces it.
     */
    private var fallback: ((PlaceholderSubject?, String) -> Any?)? = null

    /**
     * Blank identifiers and those with whitespace or '%' are rejected at construction because they
     * could not be written as a token.
     */
    init {
        require(identifier.isNotBlank()) { "a placeholder identifier must not be blank" }
        require(identifier.none { it.isWhitespace() || it == '%' }) {
            "placeholder identifier '$identifier' must not contain whitespace or '%'"
        }
    }

    /** Resolve the exact [parameter]. */
    public fun on(parameter: String, handler: (PlaceholderSubject?) -> Any?): Placeholder =
        apply { exact[parameter.lowercase()] = handler }

    /** Resolve any parameter starting with [prefix]; the handler receives the remainder. */
    public fun prefixed(prefix: String, handler: (PlaceholderSubject?, String) -> Any?): Placeholder =
        apply { prefixes[prefix.lowercase()] = handler }

    /** Handler for parameters nothing else matched. */
    public fun otherwise(handler: (PlaceholderSubject?, String) -> Any?): Placeholder =
        apply { fallback = handler }

    /**
     * Exact names first, then prefixes marked with a trailing '*', e.g. ["name", "coins_*"].
     */
    public fun parameters(): List<String> =
        exact.keys.toList() + prefixes.keys.map { "$it*" }

    /** Resolve [parameters] for [subject], or null when nothing matches. */
    public fun resolve(subject: PlaceholderSubject?, parameters: String): String? {
        // The lowercased key is used only for matching; handlers receive text from the original
        // parameters, keeping the remainder's case.
        val key = parameters.lowercase()
        // An exact match wins outright, even when its handler yields null; the prefix and fallback
        // stages are then not tried.
        exact[key]?.let { return it(subject)?.toString() }
        // the longest matching prefix wins
        prefixes.entries.filter { key.startsWith(it.key) }
            .maxByOrNull { it.key.length }
            ?.let { (prefix, handler) -> return handler(subject, parameters.substring(prefix.length))?.toString() }
        // Reached only when no exact or prefix key matched; with no fallback the result is null.
        return fallback?.invoke(subject, parameters)?.toString()
    }
}

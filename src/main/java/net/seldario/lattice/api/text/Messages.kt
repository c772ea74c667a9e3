package net.seldario.lattice.api.text

/**
 * Access to an integration's prefixed messages.
 */
interface Messages {
    /** Resolved `prefix` line. */
    val prefix: String

    /** One resolved message by key, with placeholders substituted. */
    fun get(key: String, vararg placeholders: Pair<String, Any?>): String

    /** A multi-line message by key, resolved and substituted. */
    fun list(key: String, vararg placeholders: Pair<String, Any?>): List<String>

    /** True when the messages declare [key]. */
    fun declares(key: String): Boolean
}

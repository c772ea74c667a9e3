package net.seldario.lattice.api.text

/**
 * The rendering service: turns theme markup into the server's wire format, and
 * renders themed status lines.
 */
interface Theme {
    /** Render a raw markup string to the server's wire format. */
    fun render(text: String): String

    /** A themed status line in the given tone. */
    fun line(tone: Tone, message: String): String

    /** A single token's value, if known. */
    fun colour(token: String): String?

    /** The full token map, for callers that build their own markup. */
    fun tokens(): Map<String, String>
}

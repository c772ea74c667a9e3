package net.seldario.lattice.core.text

/**
 * The single-glyph status badges a module can prefix its status lines with.
 */
data class Badges(
    val info: String = "»",
    val success: String = "✔",
    val warn: String = "⚠",
    val danger: String = "✖",
)

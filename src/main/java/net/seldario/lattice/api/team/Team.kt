package net.seldario.lattice.api.team

/** A team within a game design. */
data class Team(
    val id: String = "",
    val displayName: String = "",
    val color: String = "WHITE",
) {
    /** What a player should actually see — the display name, with `id` as a fallback. */
    fun name(): String = if (displayName.isBlank()) id else displayName
}

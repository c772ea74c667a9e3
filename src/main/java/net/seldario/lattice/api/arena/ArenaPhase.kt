package net.seldario.lattice.api.arena

/**
 * The arena game phases.
 *
 * Lifecycle: WAITING -> STARTING -> INGAME -> ENDING -> RESETTING -> WAITING
 */
enum class ArenaPhase {
    /** not enough players yet */
    WAITING,

    /** the countdown toward INGAME is running */
    STARTING,

    /** the game is live */
    INGAME,

    /** the round is over */
    ENDING,

    /** game state is being reset */
    RESETTING,
}

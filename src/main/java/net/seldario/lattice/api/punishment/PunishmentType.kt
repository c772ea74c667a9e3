package net.seldario.lattice.api.punishment

/**
 * The kind of punishment.
 */
public enum class PunishmentType {
    /**
     * Only BAN and MUTE are lasting; KICK and WARN are one-off records.
     */
    BAN,
    MUTE,
    KICK,
    WARN,
    ;

    /** Whether this punishment type lasts over time. */
    val lasting: Boolean get() = this == BAN || this == MUTE
}

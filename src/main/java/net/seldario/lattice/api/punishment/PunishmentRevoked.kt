package net.seldario.lattice.api.punishment

/**
 * A punishment was lifted.
 */
public data class PunishmentRevoked(
    val punishment: Punishment = Punishment(),
)

package net.seldario.lattice.api.punishment

/**
 * A punishment was issued.
 */
public data class PunishmentIssued(
    val punishment: Punishment = Punishment(),
)

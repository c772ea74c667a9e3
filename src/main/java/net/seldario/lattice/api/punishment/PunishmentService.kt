package net.seldario.lattice.api.punishment

import java.util.UUID

/**
 * Issues and queries punishments (bans / mutes / kicks / warns).
 */
public interface PunishmentService {

    /**
     * Issues a punishment of [type] against [target]. [durationMillis] is how long a lasting type
     * (ban / mute) applies; null makes it permanent.
     */
    public fun issue(
        type: PunishmentType,
        target: UUID,
        targetName: String,
        reason: String,
        issuer: UUID? = null,
        issuerName: String = "Console",
        durationMillis: Long? = null,
    ): Punishment

    /** Lifts an active [type] punishment. Returns the revoked record, or null when there was none. */
    public fun revoke(type: PunishmentType, target: UUID, revokedByName: String, reason: String? = null): Punishment?

    /** The active [type] punishment against [target], or null. */
    public fun active(type: PunishmentType, target: UUID): Punishment?

    /** Whether [target] currently has an active ban. */
    public fun isBanned(target: UUID): Boolean = active(PunishmentType.BAN, target) != null

    /** Whether [target] currently has an active mute. */
    public fun isMuted(target: UUID): Boolean = active(PunishmentType.MUTE, target) != null

    /** Punishment history for [target], at most [limit] entries. */
    public fun history(target: UUID, limit: Int = 25): List<Punishment>
}

package net.seldario.lattice.api.punishment

import java.util.UUID

/**
 * A single punishment record. Every field has a default.
 */
public data class Punishment(
    val id: String = "",
    val type: PunishmentType = PunishmentType.WARN,
    /** Target player UUID (canonical string). */
    val target: String = "",
    val targetName: String = "",
    /** Issuer UUID, or null for console. */
    val issuer: String? = null,
    val issuerName: String = "Console",
    val reason: String = "",
    val issuedAtMillis: Long = 0L,
    /** Null for a permanent punishment. */
    val expiresAtMillis: Long? = null,
    /** Non-null once revoked. */
    val revokedAtMillis: Long? = null,
    val revokedByName: String? = null,
    val revokeReason: String? = null,
) {
    /** The target as a [UUID], or null if [target] is not a valid UUID. */
    val targetUuid: UUID?
        get() = runCatching { UUID.fromString(target) }.getOrNull()

    /** Milliseconds left on an expiring punishment, or null when permanent. */
    val remainingMillis: Long?
        get() = expiresAtMillis?.let { (it - System.currentTimeMillis()).coerceAtLeast(0L) }

    /**
     * Permanence depends only on the missing expiry, not on type. A KICK or WARN with no expiry is
     * also "permanent", though isActive still ignores it because those types are not lasting.
     */
    val isPermanent: Boolean get() = expiresAtMillis == null
    /**
     * Revocation is recorded by the timestamp alone; revokedByName and revokeReason are not
     * consulted.
     */
    val isRevoked: Boolean get() = revokedAtMillis != null
    /**
     * Expiry is inclusive: a punishment whose expiresAtMillis equals now already counts as
     * expired. A permanent one (null expiry) never expires, so isExpired is false for it
     * regardless of now.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean = expiresAtMillis != null && expiresAtMillis <= now

    /** Whether this punishment is still operative: a lasting type, not revoked, not expired. */
    fun isActive(now: Long = System.currentTimeMillis()): Boolean = type.lasting && !isRevoked && !isExpired(now)
}

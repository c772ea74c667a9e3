package net.seldario.lattice.license

import java.time.Instant

/**
 * The claims inside a signed license token.
 *
 * The JSON property names are the token's format, and [LicenseTokens.verify]
 * ignores any property it does not recognize.
 */
data class LicenseToken(
    val license: String,
    val entitlements: Set<String>,
    val hwid: String,
    val issuedAt: Long,
    val expiresAt: Long,
) {
    /**
     * The boundary is inclusive: when now equals expiresAt, the token is already expired.
     */
    fun isExpired(now: Instant): Boolean = now.epochSecond >= expiresAt
}

package net.seldario.lattice.license

/** Trial response: either a token with its expiry, or an error with an optional message. */
internal data class TrialResponse(
    val token: String? = null,
    val expiresAt: Long? = null,
    val error: TrialError? = null,
    val message: String? = null,
)

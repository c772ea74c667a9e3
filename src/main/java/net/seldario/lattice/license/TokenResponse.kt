package net.seldario.lattice.license

/** Token response: either a token, or an error with an optional message. */
internal data class TokenResponse(
    val token: String? = null,
    val error: TokenError? = null,
    val message: String? = null,
)

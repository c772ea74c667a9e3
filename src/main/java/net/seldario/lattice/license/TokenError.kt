package net.seldario.lattice.license

enum class TokenError {
    INVALID_KEY,

    TERMINATED,

    HWID_LIMIT,

    IP_LIMIT,

    /**
     * Only INVALID_KEY and TERMINATED drop a cached token; the others keep it.
     */
    UNAVAILABLE;

    /** Whether this error means a cached token should be dropped. */
    val dropsCachedToken: Boolean get() = this == INVALID_KEY || this == TERMINATED
}

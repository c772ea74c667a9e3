package net.seldario.lattice.license

/**
 * All fields default to null, so a reply may fill only some; error and message report failure.
 */
data class RelayResponse(
    /** Tunnel ID, as passed back in a [RelayCloseRequest]. */
    val id: String? = null,
    val address: String? = null,
    val frpsHost: String? = null,
    val frpsPort: Int? = null,
    val remotePort: Int? = null,
    val expiresAt: Long? = null,
    val error: RelayError? = null,
    val message: String? = null,
)

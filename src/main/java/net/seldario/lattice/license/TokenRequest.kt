package net.seldario.lattice.license

/** Request body for obtaining a license token. */
internal data class TokenRequest(
    val key: String,
    val hwid: String,
    val nodeId: String,
    val version: String,
)

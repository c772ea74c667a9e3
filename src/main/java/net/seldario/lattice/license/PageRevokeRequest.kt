/*
 * Holds a key and hwid together with a token string, all required.
 */
package net.seldario.lattice.license

data class PageRevokeRequest(
    val key: String,
    val hwid: String,
    val token: String,
)

/*
 * Holds key and hwid plus the id string, all three required.
 */
package net.seldario.lattice.license

data class RelayCloseRequest(
    val key: String,
    val hwid: String,
    val id: String,
)

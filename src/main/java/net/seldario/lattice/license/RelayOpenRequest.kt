/*
 * Holds only key and hwid; unlike RelayCloseRequest it carries no id.
 */
package net.seldario.lattice.license

data class RelayOpenRequest(
    val key: String,
    val hwid: String,
)

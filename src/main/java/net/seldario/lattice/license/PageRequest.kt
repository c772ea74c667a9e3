/*
 * Holds a key, hwid, product, html string and a lifetime in seconds.
 */
package net.seldario.lattice.license

data class PageRequest(
    val key: String,
    val hwid: String,
    val product: String,
    val html: String,
    val ttlSeconds: Long,
)

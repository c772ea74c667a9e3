/*
 * Every field is nullable and defaults to null, so any subset may be set.
 */
package net.seldario.lattice.license

data class PageResponse(
    val url: String? = null,
    val token: String? = null,
    val expiresAt: Long? = null,
    val error: PageError? = null,
    val message: String? = null,
)

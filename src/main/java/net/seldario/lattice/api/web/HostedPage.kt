/*
 * Holds the token, URL and expiry instant of a published page.
 */
package net.seldario.lattice.api.web

import java.time.Instant

data class HostedPage(val token: String, val url: String, val expiresAt: Instant)

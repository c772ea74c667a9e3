/*
 * Publishes HTML with a 24-hour default lifetime and revokes pages, returning Result values.
 */
package net.seldario.lattice.api.web

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

interface HostedPages {
    fun publish(html: String, ttl: Duration = 24.hours): Result<HostedPage>

    fun revoke(page: HostedPage): Result<Unit>
}

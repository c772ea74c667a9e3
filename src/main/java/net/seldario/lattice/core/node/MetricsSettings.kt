/*
 * Groups the Prometheus metrics endpoint options in an immutable data class; by default the
 * endpoint is off and bound to localhost on port 9101.
 */
package net.seldario.lattice.core.node

import net.seldario.lattice.api.config.Comment

data class MetricsSettings(
    @Comment("Expose a Prometheus endpoint at /metrics.")
    val enabled: Boolean = false,
    @Comment("Address to listen on. Metrics name your nodes and player counts, so this stays",
        "on localhost unless you have deliberately put a scraper somewhere else.")
    val bind: String = "127.0.0.1",
    val port: Int = 9101,
)

/*
 * Starts a NETWORK node with metrics on a free loopback port, runs lat doctor twice and reads the
 * metrics and health endpoints over HTTP.
 */
package net.seldario.lattice.core.metrics

import java.net.ServerSocket
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import net.seldario.lattice.core.node.Edition
import net.seldario.lattice.paper.TestServer

class MetricsTest {
    @Test
    fun `metrics on loopback count commands and health answers`() = TestServer(Edition.NETWORK).use { host ->
        val port = ServerSocket(0).use { it.localPort }
        host.settings("metrics:\n  enabled: true\n  port: $port\n")
        host.start()
        host.console("lat doctor")
        host.console("lat doctor")

        val scrape = URI("http://127.0.0.1:$port/metrics").toURL().readText()
        // Both doctor runs are counted under the label lattice, not under the lat typed on the
        // console.
        assertContains(scrape, "lattice_commands_executed_total{command=\"lattice\"} 2.0")
        assertContains(scrape, "lattice_command_duration_millis")
        assertEquals("ok", URI("http://127.0.0.1:$port/health").toURL().readText())
    }
}

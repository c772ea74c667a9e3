/*
 * Serves the registry over HTTP with the JDK HttpServer. Start binds the given address and port,
 * registers the /metrics and /health handlers, and runs them on one daemon thread; close stops the
 * server and its executor.
 */
package net.seldario.lattice.core.metrics

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.io.use

import net.seldario.lattice.api.log.LatticeLogger

/**
 * A minimal HTTP server exposing [MetricsRegistry] in the Prometheus text format
 * at `/metrics` (plus a `/health` probe), built on the JDK's built-in
 * [HttpServer].
 */
class MetricsServer(
    private val registry: MetricsRegistry,
    private val bind: String,
    private val port: Int,
    private val logger: LatticeLogger
) : AutoCloseable {

    private var server: HttpServer? = null

    fun start() {
        val http = HttpServer.create(InetSocketAddress(bind, port), 0)
        // One daemon thread handles all requests in turn, so a slow scrape delays health checks,
        // and the thread does not keep the JVM alive.
        http.executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "lattice-metrics").apply { isDaemon = true }
        }

        http.createContext("/metrics") { exchange ->
            var failed = false
            // Scrape errors are logged and answered with an empty 500 rather than escaping the
            // handler.
            val body = try {
                registry.scrape().toByteArray()
            } catch (error: Exception) {
                logger.error("Metrics scrape failed", error)
                failed = true
                ByteArray(0)
            }
            exchange.responseHeaders.add("Content-Type", "text/plain; version=0.0.4; charset=utf-8")
            // With the JDK server a length of 0 selects chunked encoding instead of a fixed
            // Content-Length, which an empty scrape or the empty 500 body then ends at once.
            exchange.sendResponseHeaders(if (failed) 500 else 200, body.size.toLong())
            // Closing the body stream completes the exchange.
            exchange.responseBody.use { it.write(body) }
        }

        http.createContext("/health") { exchange ->
            val body = "ok".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }

        http.start()
        server = http
        logger.info("Metrics available at http://$bind:$port/metrics")
    }

    override fun close() {
        // stop(0) does not wait for exchanges in progress; the executor is shut down separately so
        // its thread ends.
        server?.stop(0)
        (server?.executor as? ExecutorService)?.shutdown()
        server = null
    }
}

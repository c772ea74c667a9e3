package net.seldario.lattice.core.license

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant

import kotlin.time.Duration

import net.seldario.lattice.api.web.HostedPage
import net.seldario.lattice.api.web.HostedPages
import net.seldario.lattice.license.PageRequest
import net.seldario.lattice.license.PageResponse
import net.seldario.lattice.license.PageRevokeRequest
import net.seldario.lattice.license.TokenJson

/**
 * The hosted-page surface, scoped to one module, speaking the license
 * server's wire calls via [TokenJson] and the page types.
 *
 * [post] is the transport: path and JSON body in, response body out.
 * The response is decoded and its verdict enforced here before a caller
 * ever sees it.
 */
internal class PageClient(
    private val key: String,
    private val hwid: String,
    private val post: (path: String, json: String) -> String,
) {

    /** Pass [product] = null for a module that declares no license:, which can publish nothing. */
    fun forModule(product: String?): HostedPages {
        return object : HostedPages {
            override fun publish(html: String, ttl: Duration): Result<HostedPage> {
                // Checked before the key, so a module with no license: line fails this way even
                // when no key is configured.
                val moduleId = product ?: return Result.failure(IllegalStateException(
                    "only a module with a license: line in module.yml can publish pages"))
                if (key.isBlank()) return Result.failure(IllegalStateException("no license key in lattice.yml"))
                // The ttl is sent as whole seconds, so 90.7 seconds goes out as 90 and anything
                // under one second goes out as 0.
                return call("/v1/pages", PageRequest(key, hwid, moduleId, html, ttl.inWholeSeconds)).mapCatching {
                    // A response with no error can still lack token, url or expiry; each missing
                    // field fails the publish instead of returning a partial page.
                    HostedPage(
                        token = checkNotNull(it.token) { "license server sent no page token" },
                        url = checkNotNull(it.url) { "license server sent no page url" },
                        expiresAt = Instant.ofEpochSecond(checkNotNull(it.expiresAt) { "license server sent no expiry" }),
                    )
                }
            }

            override fun revoke(page: HostedPage): Result<Unit> {
                if (key.isBlank()) return Result.failure(IllegalStateException("no license key in lattice.yml"))
                // The response body is dropped; success only means the server reported no error.
                return call("/v1/pages/revoke", PageRevokeRequest(key, hwid, page.token)).map { }
            }
        }
    }

    /**
     * One round-trip, with the server's verdict enforced here.
     */
    private fun call(path: String, request: Any): Result<PageResponse> = try {
        // Any failure here, from the transport, encoding or decoding, lands in the catch below and
        // becomes one unreachable-or-unreadable failure.
        val response = TokenJson.decode(post(path, TokenJson.encode(request)), PageResponse::class.java)
        val refused = response.error
        if (refused != null) {
            // A server message wins; otherwise the error name is turned into words, so for example
            // AN_ERROR_NAME reads "an error name".
            Result.failure(IllegalStateException(response.message
                ?: refused.name.lowercase().replace('_', ' ')))
        } else {
            Result.success(response)
        }
    } catch (e: Exception) {
        Result.failure(IllegalStateException("license server unreachable or unreadable: ${e.message}", e))
    }

    companion object {
        /** A transport that POSTs the JSON body to [baseUrl] + path and returns the response body. */
        fun http(baseUrl: String): (path: String, json: String) -> String {
            // The connect timeout is set once per client; the 15-second limit below covers each
            // whole request.
            val client = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(5)).build()
            return { path, json ->
                client.send(
                    HttpRequest.newBuilder(URI.create(baseUrl + path))
                        .timeout(java.time.Duration.ofSeconds(15))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json))
                        .build(),
                    HttpResponse.BodyHandlers.ofString(),
                ).body()
            }
        }

        /**
         * A [HostedPages] that refuses every call with [reason].
         */
        fun off(reason: String): HostedPages = object : HostedPages {
            // Both calls fail with the same reason and never reach the server.
            override fun publish(html: String, ttl: Duration) = Result.failure<HostedPage>(IllegalStateException(reason))
            override fun revoke(page: HostedPage) = Result.failure<Unit>(IllegalStateException(reason))
        }
    }
}

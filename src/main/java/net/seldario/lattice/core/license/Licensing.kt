package net.seldario.lattice.core.license

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.web.HostedPages
import net.seldario.lattice.license.InvalidTokenException
import net.seldario.lattice.license.LicenseToken
import net.seldario.lattice.license.LicenseTokens
import net.seldario.lattice.license.MachineId
import net.seldario.lattice.license.TokenJson
import net.seldario.lattice.license.TokenRequest
import net.seldario.lattice.license.TokenResponse

/**
 * This node's license: the key from lattice.yml, the signed token the license server issued for
 * it on this machine, and what that token entitles the node to load.
 *
 * The token is cached in [cacheFile] and verified again when it is read back at the next start, so
 * a restart keeps the modules it covers while the license server is out of reach.
 */
internal class Licensing(
    private val key: String,
    private val nodeId: String,
    private val version: String,
    private val cacheFile: Path,
    private val logger: LatticeLogger,
    private val post: (path: String, json: String) -> String = PageClient.http(LicenseAuthority.url),
) {
    /**
     * Computed once per instance; accept() refuses any token whose hwid differs from this value.
     * Problems reading the machine id are only logged as warnings.
     */
    private val hwid = MachineId.compute { message, cause -> logger.warn(message, cause) }

    val hasKey: Boolean get() = key.isNotBlank()

    @Volatile
    var token: LicenseToken? = null
        private set

    /** When a refresh last succeeded. */
    @Volatile
    var lastRefresh: Instant? = null
        private set

    /** Why the last refresh failed; cleared by one that succeeds. */
    @Volatile
    var lastError: String? = null
        private set

    /** Reads the cached token, then refreshes it when there is a key. */
    fun start() {
        // A cache that fails to verify is only logged, so start() still goes on to the refresh
        // below.
        if (Files.exists(cacheFile)) {
            try {
                accept(Files.readString(cacheFile))
            } catch (e: Exception) {
                logger.warn("The cached license token is not usable: ${e.message}")
            }
        }
        if (hasKey) refresh().onFailure { logger.error("Could not refresh the license: ${it.message}") }
    }

    /** Asks the license server for a token for this key and machine, and keeps it. */
    fun refresh(): Result<LicenseToken> =
        runCatching {
            // Inside runCatching, so a missing key becomes a failed Result and sets lastError
            // instead of throwing.
            check(hasKey) { "no license key in lattice.yml" }
            val request = TokenJson.encode(TokenRequest(key, hwid, nodeId, version))
            val response = TokenJson.decode<TokenResponse>(post("/v1/token", request))
            response.error?.let { error ->
                if (error.dropsCachedToken) forget()
                throw IllegalStateException(response.message ?: error.name.lowercase().replace('_', ' '))
            }
            val text = checkNotNull(response.token) { "license server sent no token" }
            // The cache is written only after accept() has verified the text, so a rejected token
            // never replaces a good cached one.
            accept(text).also { Files.writeString(cacheFile, text) }
        }.onSuccess {
            lastRefresh = Instant.now()
            lastError = null
        }.onFailure { lastError = it.message }

    /** Whether a held, unexpired token covers the license id [id]. */
    fun entitled(id: String): Boolean =
        token?.takeIf { !it.isExpired(Instant.now()) }?.entitlements?.contains(id) == true

    /** Hosted pages for a module whose module.yml names [license]. */
    fun pages(license: String?): HostedPages = PageClient(key, hwid, post).forModule(license)

    private fun accept(text: String): LicenseToken {
        val publicKey = LicenseAuthority.publicKey ?: throw InvalidTokenException("this build has no license key to check tokens with")
        val verified = LicenseTokens.verify(text, publicKey)
        if (verified.hwid != hwid) throw InvalidTokenException("token was issued for another machine")
        if (verified.isExpired(Instant.now())) throw InvalidTokenException("token expired at ${Instant.ofEpochSecond(verified.expiresAt)}")
        // Assigned only after every check passes; a rejected token leaves the previous one in
        // place.
        token = verified
        return verified
    }

    private fun forget() {
        token = null
        Files.deleteIfExists(cacheFile)
    }
}

/*
 * Covers signed license tokens, the checks PageClient makes before publishing hosted pages, and
 * start-up refusing licensed modules when the cached token does not verify. Tokens are
 * payload.signature text, signed with a private key and checked with the matching public key.
 */
package net.seldario.lattice.core.license

import java.time.Instant
import kotlin.io.path.writeText
import kotlin.io.path.createDirectories
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.minutes
import net.seldario.lattice.core.node.Edition
import net.seldario.lattice.license.InvalidTokenException
import net.seldario.lattice.license.LicenseKeys
import net.seldario.lattice.license.LicenseToken
import net.seldario.lattice.license.LicenseTokens
import net.seldario.lattice.paper.TestServer
import net.seldario.lattice.paper.moduleYaml
import standin.LicenseServer

class LicenseTest {
    /**
     * The last two values are epoch seconds for now and one hour later.
     */
    private val claims = LicenseToken("lic-1", setOf("paid-pack"), "machine", Instant.now().epochSecond, Instant.now().epochSecond + 3600)

    @Test
    fun `a signed token verifies with its key and not after tampering or with another key`() {
        val keys = LicenseKeys.generate()
        val text = LicenseTokens.sign(claims, keys.private)
        // The public key goes through encode and publicKey first, so this also checks that the
        // encoded form decodes to a working key.
        assertEquals(claims, LicenseTokens.verify(text, LicenseKeys.publicKey(LicenseKeys.encode(keys.public))))

        val (payload, signature) = text.split(".")
        // Takes the payload of a token with other entitlements and pairs it with the original
        // signature, which must fail as a mismatch.
        val forged = LicenseTokens.sign(claims.copy(entitlements = setOf("everything")), keys.private).substringBefore(".")
        assertContains(assertFailsWith<InvalidTokenException> { LicenseTokens.verify("$forged.$signature", keys.public) }.message!!, "signature does not match")
        assertFailsWith<InvalidTokenException> { LicenseTokens.verify(text, LicenseKeys.generate().public) }
        // A string with no dot, and one whose signature is not base64, each fail with a message
        // naming the problem.
        assertContains(assertFailsWith<InvalidTokenException> { LicenseTokens.verify(payload, keys.public) }.message!!, "payload.signature")
        assertContains(assertFailsWith<InvalidTokenException> { LicenseTokens.verify("$payload.@@@", keys.public) }.message!!, "base64")
    }

    @Test
    fun `hosted pages are refused without a license line, without a key, by the server and when it is unreachable`() {
        LicenseServer().use { server ->
            val post = PageClient.http(server.url())
            // A null product stands for a module with no license line, and an empty key for one
            // missing from lattice.yml.
            fun publish(key: String, product: String?) =
                PageClient(key, "machine", post).forModule(product).publish("<p>hi</p>", 5.minutes).exceptionOrNull()?.message

            assertEquals("only a module with a license: line in module.yml can publish pages", publish("KEY", null))
            assertEquals("no license key in lattice.yml", publish("", "paid-pack"))
            // With both present, the refusal comes from the LicenseServer itself.
            assertEquals("this license key may not do that", publish("KEY", "paid-pack"))
        }
        // Nothing is expected to listen on loopback port 1, so publish fails as unreachable.
        val gone = PageClient("KEY", "machine", PageClient.http("http://127.0.0.1:1")).forModule("paid-pack")
        assertContains(gone.publish("<p>hi</p>", 5.minutes).exceptionOrNull()!!.message!!, "license server unreachable")
    }

    @Test
    fun `a cached token not signed by the license authority leaves paid modules refused`() = TestServer(Edition.SERVER).use { host ->
        val keys = LicenseKeys.generate()
        // The token is signed with a freshly generated key pair, so the runtime cannot verify it
        // and the module needing paid-pack is skipped.
        host.data.createDirectories().resolve("license.token").writeText(LicenseTokens.sign(claims, keys.private))
        host.moduleJar("paid.jar", moduleYaml("paid", "license: paid-pack"))
        host.start()
        assertContains(host.output(), "The cached license token is not usable")
        assertContains(host.output(), "Skipped paid.jar: needs a license for 'paid-pack'")
    }
}

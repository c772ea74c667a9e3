/*
 * Signs a LicenseToken by serializing it with the shared mapper and signing those bytes. verify
 * reverses this: it splits the text, decodes both parts, checks the signature with the public key
 * and then reads the claims. verify checks neither expiry nor hwid.
 */
package net.seldario.lattice.license

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonMapperBuilder
import com.fasterxml.jackson.module.kotlin.readValue
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

/**
 * Signs and verifies license tokens.
 *
 * A token is an Ed25519 signature over the Jackson JSON of [LicenseToken],
 * sent as two base64url (no padding) parts joined by a single dot, payload
 * first and signature second.
 */
object LicenseTokens {
    private const val ALGORITHM = "Ed25519"
    internal val mapper: ObjectMapper = jacksonMapperBuilder()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .build()
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun sign(token: LicenseToken, key: PrivateKey): String {
        // The signature covers these exact bytes, so verify checks the payload as it was sent
        // rather than a re-serialization.
        val payload = mapper.writeValueAsBytes(token)
        val signature = Signature.getInstance(ALGORITHM).apply {
            initSign(key)
            update(payload)
        }.sign()
        return "${encoder.encodeToString(payload)}.${encoder.encodeToString(signature)}"
    }

    fun verify(text: String, key: PublicKey): LicenseToken {
        // trim drops surrounding whitespace such as a trailing newline, and "a.b.c" splits into
        // three parts and is rejected.
        val parts = text.trim().split(".")
        if (parts.size != 2) throw InvalidTokenException("token is not in payload.signature form")

        val (payload, signature) = try {
            decoder.decode(parts[0]) to decoder.decode(parts[1])
        } catch (e: IllegalArgumentException) {
            throw InvalidTokenException("token is not valid base64", e)
        }

        // The signature is checked before parsing, so the JSON of an altered payload is never
        // read.
        val valid = Signature.getInstance(ALGORITHM).apply {
            initVerify(key)
            update(payload)
        }.verify(signature)
        if (!valid) throw InvalidTokenException("token signature does not match")

        // Parse failures, such as a missing or mistyped claim, are wrapped the same way as the
        // format errors above.
        return try {
            mapper.readValue(payload)
        } catch (e: Exception) {
            throw InvalidTokenException("token payload is not readable", e)
        }
    }
}

package net.seldario.lattice.core.mesh

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Proves mesh membership without ever putting the secret on the wire. A random
 * nonce is answered with `HMAC(secret, nonce | nodeId)`, and the verifier
 * recomputes it. A peer that does not hold the shared secret cannot produce a
 * valid proof.
 */
internal class MeshSecurity(secret: String) {

    private val key = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), ALGORITHM)
    private val random = SecureRandom()

    /** A fresh single-use challenge. */
    fun nonce(): String {
        // 24 random bytes encode to exactly 32 Base64 characters with no padding.
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        return Base64.getEncoder().encodeToString(bytes)
    }

    fun prove(nonce: String, nodeId: String): String {
        val mac = Mac.getInstance(ALGORITHM).apply { init(key) }
        // The node id is bound into the MAC, so a proof answers one nonce for one claimed id and
        // cannot be reused under another id.
        val digest = mac.doFinal("$nonce|$nodeId".toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(digest)
    }

    /**
     * Constant-time comparison keeps the time taken from revealing how many leading bytes of a
     * guessed proof match.
     */
    fun verify(nonce: String, nodeId: String, proof: String): Boolean =
        MessageDigest.isEqual(
            prove(nonce, nodeId).toByteArray(Charsets.UTF_8),
            proof.toByteArray(Charsets.UTF_8),
        )

    private companion object {
        const val ALGORITHM = "HmacSHA256"
    }
}

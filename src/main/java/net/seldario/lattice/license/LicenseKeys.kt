/*
 * Creates Ed25519 key pairs and converts keys to and from base64 text: encode writes each key's
 * standard JCA encoding, X.509 for public keys and PKCS#8 for private keys, and publicKey and
 * privateKey parse that text back.
 */
package net.seldario.lattice.license

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Standard Ed25519 key serialization, base64 encoded. */
object LicenseKeys {
    private const val ALGORITHM = "Ed25519"

    fun generate(): KeyPair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair()

    fun encode(key: PublicKey): String =
        Base64.getEncoder().encodeToString(key.encoded)

    fun encode(key: PrivateKey): String =
        Base64.getEncoder().encodeToString(key.encoded)

    /**
     * Malformed base64 throws IllegalArgumentException, and bytes that are not an X.509 Ed25519
     * key throw InvalidKeySpecException.
     */
    fun publicKey(base64: String): PublicKey =
        KeyFactory.getInstance(ALGORITHM).generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(base64)),
        )

    fun privateKey(base64: String): PrivateKey =
        KeyFactory.getInstance(ALGORITHM).generatePrivate(
            PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)),
        )
}

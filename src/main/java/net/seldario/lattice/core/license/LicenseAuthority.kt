package net.seldario.lattice.core.license

import java.security.PublicKey

import net.seldario.lattice.license.LicenseKeys

/**
 * The licensing server this build of Lattice talks to, and the public key
 * its licenses are checked against.
 */
internal object LicenseAuthority {
    /**
     * `-Dlattice.license.url=` overrides this for the running process.
     */
    val url: String
        get() = System.getProperty("lattice.license.url") ?: URL

    /**
     * Used whenever the lattice.license.url system property is unset; read on every access of url,
     * so setting the property later still takes effect.
     */
    const val URL = "https://license.vendor.example"

    /** The license public key, base64. */
    const val PUBLIC_KEY =
        "MCowBQYDK2VwAyEAp+3liwxvGhqlrSvxoykcmIwx0BGuyq+1yFlBo2Ts76o="

    /** The parsed [PUBLIC_KEY]; null only if [PUBLIC_KEY] is blank. */
    val publicKey: PublicKey? = PUBLIC_KEY.takeIf { it.isNotBlank() }?.let(LicenseKeys::publicKey)
}

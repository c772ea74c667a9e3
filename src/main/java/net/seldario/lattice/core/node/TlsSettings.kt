package net.seldario.lattice.core.node

import net.seldario.lattice.api.config.Comment

/**
 * How a node encrypts its mesh connections, using a keystore the operator
 * generates themselves and shares between every node.
 */
data class TlsSettings(
    @Comment(
        "Encrypt mesh traffic. The handshake authenticates peers either way; this stops",
        "anyone on the network path reading what they say. Required for links that",
        "cross the public internet."
    )
    val enabled: Boolean = false,

    @Comment(
        "Keystore holding the certificate and key, relative to the Lattice data folder.",
        "Every node shares the same file, so each one trusts the others and no",
        "certificate authority is involved. Create one with:",
        "  keytool -genkeypair -alias lattice -keyalg RSA -keysize 4096 \\",
        "    -validity 3650 -keystore mesh.p12 -storetype PKCS12"
    )
    val keystore: String = "mesh.p12",

    val keystorePassword: String = ""
)

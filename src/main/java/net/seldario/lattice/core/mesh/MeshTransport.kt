package net.seldario.lattice.core.mesh

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ServerSocketFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.TrustManagerFactory

/**
 * How the mesh secures its node-to-node connections.
 *
 * Sealed, so only the two transports below can exist.
 */
sealed interface MeshTransport {

    /** What this transport is, for the startup log and for diagnostics. */
    val description: String

    /** Serve on `bind:port`. Returns the listening socket. */
    fun listen(bind: String, port: Int): ServerSocket

    /** Open a connection to `host:port`, giving up after `timeoutMillis`. */
    fun connect(host: String, port: Int, timeoutMillis: Int): Socket

    /** Unencrypted connections. */
    data object Plain : MeshTransport {
        override val description = "plaintext"

        override fun listen(bind: String, port: Int): ServerSocket =
            ServerSocketFactory.getDefault().createServerSocket().apply {
                // Lets a restarted node rebind the port at once even while old connections from
                // the last run are still closing.
                reuseAddress = true
                bind(InetSocketAddress(bind, port))
            }

        override fun connect(host: String, port: Int, timeoutMillis: Int): Socket =
            Socket().apply { connect(InetSocketAddress(host, port), timeoutMillis) }
    }

    /**
     * Mutual TLS: both sides present a certificate, so a node proves who it is before it is
     * accepted, and an attacker without a peer's key cannot impersonate it.
     *
     * The keystore holds this node's certificate and the certificates it trusts. It is read with
     * the JDK's default keystore type.
     */
    class Tls(keystore: Path, password: String) : MeshTransport {

        override val description = "TLS"

        private val context: SSLContext = run {
            // Checked up front so a missing keystore fails with a message naming the setting,
            // rather than a bare file error.
            require(Files.exists(keystore)) {
                "TLS is enabled but the keystore $keystore does not exist. " +
                    "Create one with keytool, copy it to every node, or set mesh.tls.enabled to false."
            }

            val store = KeyStore.getInstance(KeyStore.getDefaultType())
            Files.newInputStream(keystore).use { store.load(it, password.toCharArray()) }

            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(store, password.toCharArray()) }

            // Trust comes from the same keystore as the keys, so every node needs a store holding
            // the certificates of the peers it accepts.
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(store) }

            // Only TLS 1.3 is offered here, so a peer that cannot negotiate it fails the
            // handshake.
            SSLContext.getInstance("TLSv1.3").apply {
                init(keys.keyManagers, trust.trustManagers, null)
            }
        }

        override fun listen(bind: String, port: Int): ServerSocket {
            val socket = context.serverSocketFactory.createServerSocket() as SSLServerSocket
            return socket.apply {
                reuseAddress = true
                // Without this a peer could connect with no certificate and the mutual check would
                // not happen.
                needClientAuth = true
                bind(InetSocketAddress(bind, port))
            }
        }

        override fun connect(host: String, port: Int, timeoutMillis: Int): Socket {
            // The plain socket is opened first so the timeout covers the TCP connect; the TLS
            // layer is then wrapped over it, and the final true closes the plain socket with it.
            val plain = Socket().apply { connect(InetSocketAddress(host, port), timeoutMillis) }
            return context.socketFactory.createSocket(plain, host, port, true)
        }
    }
}

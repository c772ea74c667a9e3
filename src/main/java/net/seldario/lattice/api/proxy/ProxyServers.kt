package net.seldario.lattice.api.proxy

import java.util.UUID

/**
 * Backend-server management owned by the proxy; check [isSupported].
 */
interface ProxyServers {

    /** Whether proxy server management is available. */
    val isSupported: Boolean

    /** Registered backend servers plus their player counts. */
    fun servers(): List<BackendServer>

    /** A single backend server by name, or null. */
    fun server(name: String): BackendServer?

    /** Sends a player to a named backend server. Returns whether it succeeded. */
    fun connect(uuid: UUID, serverName: String): Boolean
}

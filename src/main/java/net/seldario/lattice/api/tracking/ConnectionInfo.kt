package net.seldario.lattice.api.tracking

import java.util.UUID

/**
 * The facts captured when a client connects.
 *
 * @property uuid the UUID the client presented.
 * @property address the remote address as plain text.
 * @property protocolVersion the client's protocol version, or `-1` when unknown.
 * @property clientBrand the client brand, or null.
 * @property locale the client locale, or null.
 * @property authenticated whether the connection was authenticated.
 * @property virtualHost the virtual host the client connected to, or null.
 */
data class ConnectionInfo(
    val uuid: UUID,
    val name: String,
    val address: String,
    val protocolVersion: Int = -1,
    val clientBrand: String? = null,
    val locale: String? = null,
    val authenticated: Boolean = false,
    val virtualHost: String? = null,
)

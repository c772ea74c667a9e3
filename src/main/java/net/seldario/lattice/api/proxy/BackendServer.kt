package net.seldario.lattice.api.proxy

/** A backend server registered with the proxy. */
data class BackendServer(val name: String, val playerCount: Int)

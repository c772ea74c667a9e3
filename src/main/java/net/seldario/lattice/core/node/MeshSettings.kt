/*
 * Holds a node's mesh networking options in an immutable data class. The constructor defaults
 * serve as the out-of-the-box configuration, and each @Comment carries explanatory text for the
 * field it annotates.
 */
package net.seldario.lattice.core.node

import net.seldario.lattice.api.config.Comment

/**
 * With the defaults, suspectAfterSeconds of 6 is three missed 2-second heartbeats and
 * deadAfterSeconds of 30 is fifteen. TLS options live in a nested TlsSettings value, and the mesh
 * stays off unless enabled is set to true.
 */
data class MeshSettings(
    @Comment("Turn on to connect this node to the rest of the network.",
        "A single standalone server does not need it.")
    val enabled: Boolean = false,

    @Comment("Address to listen on. 0.0.0.0 accepts connections from any interface.")
    val bind: String = "0.0.0.0",
    val port: Int = 25599,

    @Comment("Other nodes to dial on startup, as host:port.",
        "One reachable seed is enough - the rest of the network is learned from it.")
    val seeds: List<String> = emptyList(),

    @Comment("Shared across every node in the network, and required when the mesh is on.",
        "Nodes prove they know it without ever sending it, so a peer that does not have",
        "it cannot join, read traffic, or claim player data. Treat it like a password:",
        "generate a long random value and keep it out of version control.")
    val secret: String = "",

    val tls: TlsSettings = TlsSettings(),

    @Comment("Make this node its region's relay.",
        "A broadcast from another region then crosses the link once and is fanned out",
        "here, instead of being sent to every node in this region separately. One relay",
        "per region is enough; with none, sends go direct and simply cost more.")
    val relay: Boolean = false,

    @Comment("How often to heartbeat peers, in seconds.")
    val heartbeatSeconds: Int = 2,
    @Comment("Silence before a peer is treated as unreliable, in seconds.")
    val suspectAfterSeconds: Int = 6,
    @Comment("Silence before a peer is treated as gone, in seconds.")
    val deadAfterSeconds: Int = 30,
)

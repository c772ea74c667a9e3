package net.seldario.lattice.core.event

/**
 * The envelope a network event travels in.
 *
 * The event itself is serialized into [payload], and [type] carries its class name. A typed
 * [Mesh.subscribe] still needs a type to decode into, and the type that owns the event belongs to the
 * module that published it, not this platform. So the envelope does not know the event's type, and the
 * type is resolved on the receiving node, against the local subscriptions.
 */
data class NetworkEvent(
    val type: String = "",
    val payload: String = "",
)

package net.seldario.lattice.core.mesh

import java.util.UUID

/** One framed payload on a mesh link, kept as plain JSON-friendly fields. */
data class Envelope(
    val id: String = UUID.randomUUID().toString(),
    val from: String,
    /** Target node id, or null. */
    val to: String? = null,
    val kind: Kind,
    /** The payload's type tag. */
    val type: String,
    /** JSON-encoded payload. */
    val payload: String,
    /** Id of the envelope this one answers. */
    val correlationId: String? = null,
    /** Error text for a failed response. */
    val error: String? = null,
    val sentAtMillis: Long = System.currentTimeMillis(),
) {
    /** The wire-level message kinds a mesh link carries. */
    enum class Kind { CHALLENGE, AUTH, AUTH_OK, MESSAGE, REQUEST, RESPONSE, ACK, HEARTBEAT }
}

package net.seldario.lattice.api.mesh

import kotlin.reflect.KClass

/**
 * Typed messaging between Lattice nodes.
 *
 * Publish/subscribe by message type. Two delivery modes:
 *  - [broadcast] — best-effort fan-out to every member by default.
 *  - [send] — targeted, reliable by default.
 *
 * Request/response: [respond] registers a handler that turns a message into a response;
 * [request] sends one and returns the reply as a [Result].
 */
interface Mesh {

    /** This node's own mesh id. */
    val nodeId: String

    /** Currently known peers. */
    fun peers(): List<Peer>

    /**
     * Looks up one peer by its mesh id; null means this node does not currently know that id.
     */
    fun peer(nodeId: String): Peer?

    /** Send [payload] to every reachable member. */
    fun broadcast(payload: Any, delivery: Delivery = Delivery.BEST_EFFORT)

    /** Send [payload] to one node — reliably unless [Delivery.BEST_EFFORT]. */
    fun send(nodeId: String, payload: Any, delivery: Delivery = Delivery.RELIABLE)

    /** Send [payload] to [nodeId] and wait for a response of [responseType] for up to [timeoutMillis]. */
    fun <R : Any> request(nodeId: String, payload: Any, responseType: KClass<R>, timeoutMillis: Long = 2_000): Result<R>

    /**
     * Receive every incoming message of [type]. Returns a handle; close it to unsubscribe.
     */
    fun <T : Any> subscribe(type: KClass<T>, handler: (T, Peer) -> Unit): AutoCloseable

    /**
     * Serve requests of [type]: [handler] turns each into a response, which is sent back to
     * the caller. Returns a handle; close to stop serving.
     */
    fun <T : Any, R : Any> respond(type: KClass<T>, handler: (T, Peer) -> R): AutoCloseable

    /** Outgoing messages still queued. */
    fun outboxDepth(): Int

    /**
     * BEST_EFFORT is the default for broadcast and RELIABLE for send, so callers who pass nothing
     * get different guarantees from the two calls.
     */
    enum class Delivery { BEST_EFFORT, RELIABLE }
}

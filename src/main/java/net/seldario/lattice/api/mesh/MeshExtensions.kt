package net.seldario.lattice.api.mesh

// Reified convenience overloads — Kotlin callers get type inference instead of passing KClasses.

inline fun <reified T : Any> Mesh.subscribe(noinline handler: (T, Peer) -> Unit): AutoCloseable =
    subscribe(T::class, handler)

/**
 * R is reified only so the caller can name both types; the response type is not passed on, because
 * the handler's own return type already fixes it.
 */
inline fun <reified T : Any, reified R : Any> Mesh.respond(noinline handler: (T, Peer) -> R): AutoCloseable =
    respond(T::class, handler)

/**
 * The caller must name R explicitly, since nothing in the arguments lets the compiler infer it.
 * The default timeout matches the interface's 2,000 ms.
 */
inline fun <reified R : Any> Mesh.request(nodeId: String, payload: Any, timeoutMillis: Long = 2_000): Result<R> =
    request(nodeId, payload, R::class, timeoutMillis)

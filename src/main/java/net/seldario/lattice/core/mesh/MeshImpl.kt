package net.seldario.lattice.core.mesh

import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path
import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.mesh.Mesh
import net.seldario.lattice.api.mesh.Peer
import net.seldario.lattice.core.serialize.Json

/**
 * Lattice's mesh: nodes find each other over TCP, gossip membership on a heartbeat, and route
 * typed messages and requests between one another.
 *
 * Every frame travels as an [Envelope] whose payload is JSON. Reliable sends are kept in the
 * [Outbox] and retried until acknowledged. Every link is mutually authenticated with a
 * challenge-response over the shared secret, and broadcasts to another region go through one of
 * its relays where a live one is known.
 *
 * The seen-id set used to drop duplicate messages is bounded and held in memory only, so a
 * duplicate survives a process restart.
 */
internal class MeshImpl(
    override val nodeId: String,
    private val group: String,
    private val region: String,
    private val bindAddress: String,
    private val port: Int,
    private val seeds: List<String>,
    outboxFile: Path,
    private val logger: LatticeLogger,
    secret: String,
    /** The transport links are made on. Plain TCP by default. */
    private val transport: MeshTransport = MeshTransport.Plain,
    /** Whether this node volunteers as its region's relay. Advertised to peers in gossip. */
    private val relay: Boolean = false,
    private val heartbeatMillis: Long = 2_000L,
    private val suspectAfterMillis: Long = 6_000L,
    private val deadAfterMillis: Long = 30_000L,
) : Mesh, AutoCloseable {

    private val security = MeshSecurity(secret)

    private class PeerRecord(
        @Volatile var info: NodeInfo,
        @Volatile var connection: Connection? = null,
        @Volatile var lastSeen: Long = System.currentTimeMillis(),
    )

    private class Handler(val type: KClass<*>, val consume: (Any, Peer) -> Unit)
    private class Responder(val type: KClass<*>, val answer: (Any, Peer) -> Any)
    private class Waiter(val latch: CountDownLatch) {
        @Volatile var response: Envelope? = null
    }

    private val outbox = Outbox(outboxFile, logger)
    private val peers = ConcurrentHashMap<String, PeerRecord>()
    private val connections = CopyOnWriteArrayList<Connection>()
    private val subscribers = ConcurrentHashMap<String, CopyOnWriteArrayList<Handler>>()
    private val responders = ConcurrentHashMap<String, Responder>()
    private val waiting = ConcurrentHashMap<String, Waiter>()
    /**
     * Insertion order (the third argument is false) plus removeEldestEntry keeps at most 10,000
     * ids, dropping the oldest-inserted first. A resend that arrives after 10,000 newer ids have
     * been recorded is handled again. The map is synchronized because every link's reader thread
     * writes to it.
     */
    private val seen = Collections.synchronizedMap(object : LinkedHashMap<String, Boolean>(1024, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>) = size > 10_000
    })
    private val workers = Executors.newCachedThreadPool { r -> Thread(r, "lattice-mesh-worker").apply { isDaemon = true } }
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "lattice-mesh-timer").apply { isDaemon = true } }

    private var server: ServerSocket? = null
    @Volatile private var running = false

    fun start() {
        running = true
        val socket = transport.listen(bindAddress, port)
        server = socket
        Thread({ acceptLoop(socket) }, "lattice-mesh-accept").apply { isDaemon = true }.start()
        seeds.forEach { seed -> workers.submit { dial(seed) } }
        // runCatching keeps a failing tick from propagating, because a scheduled executor
        // suppresses all later runs of a task that throws.
        timer.scheduleAtFixedRate({ runCatching { tick() }.onFailure { logger.error("Mesh heartbeat failed", it) } },
            heartbeatMillis, heartbeatMillis, TimeUnit.MILLISECONDS)
        logger.info("Mesh listening on $bindAddress:$port as $nodeId (${seeds.size} seed(s), ${transport.description}, authenticated)")
    }

    /**
     * running is cleared first so the accept loop treats the exception from closing the server as
     * shutdown: it logs nothing and exits.
     */
    override fun close() {
        running = false
        timer.shutdownNow()
        workers.shutdownNow()
        connections.forEach { it.close() }
        runCatching { server?.close() }
        outbox.close()
    }

    override fun peers(): List<Peer> {
        val now = System.currentTimeMillis()
        // This node always comes first in the list, as ALIVE with age 0.
        val self = Peer(nodeId, group, region, bindAddress, port, Peer.State.ALIVE, 0)
        val others = peers.values.map { r ->
            val age = now - r.lastSeen
            Peer(r.info.nodeId, r.info.group, r.info.region, r.info.address, r.info.port,
                when {
                    // With the defaults, an age of 7 s reports SUSPECT and 31 s reports DEAD.
                    // Records are reported, not removed.
                    age > deadAfterMillis -> Peer.State.DEAD
                    age > suspectAfterMillis -> Peer.State.SUSPECT
                    else -> Peer.State.ALIVE
                }, age)
        }
        return listOf(self) + others
    }

    override fun peer(nodeId: String): Peer? = peers().find { it.nodeId == nodeId }

    override fun broadcast(payload: Any, delivery: Mesh.Delivery) {
        val snapshot = peers.values

        // Same region: send to each peer directly.
        snapshot.filter { it.info.region == region }
            .forEach { send(it.info.nodeId, payload, delivery) }

        // Other regions: send one copy per region to a live relay, which re-floods it locally. Only
        // fall back to direct delivery when a region has no such relay.
        snapshot.filter { it.info.region != region }
            .groupBy { it.info.region }
            .forEach { (remoteRegion, candidates) ->
                val relayId = candidates.firstOrNull { it.info.relay && peer(it.info.nodeId)?.isAlive == true }?.info?.nodeId
                if (relayId == null) {
                    candidates.forEach { send(it.info.nodeId, payload, delivery) }
                } else {
                    // The payload is JSON-encoded once inside Relayed, together with its class
                    // name, and the Relayed itself is encoded again by send. The reliable flag
                    // tells the relay which delivery to use when it re-floods.
                    send(relayId, Relayed(nodeId, payload.javaClass.name, Json.encode(payload),
                        reliable = delivery == Mesh.Delivery.RELIABLE), delivery)
                    logger.debug("Relayed a broadcast to $remoteRegion through $relayId")
                }
            }
    }

    override fun send(nodeId: String, payload: Any, delivery: Mesh.Delivery) {
        val envelope = Envelope(from = this.nodeId, to = nodeId, kind = Envelope.Kind.MESSAGE,
            type = payload.javaClass.name, payload = Json.encode(payload))
        // Queued before transmitting, so an ACK that comes back at once finds the entry to clear.
        if (delivery == Mesh.Delivery.RELIABLE) outbox.add(envelope)
        val sent = transmit(envelope)
        if (!sent && delivery == Mesh.Delivery.BEST_EFFORT) {
            logger.debug("Dropped a best-effort message to $nodeId - no link")
        }
        // A reliable message whose link is down stays in the outbox and is retried on the next tick.
    }

    override fun <R : Any> request(
        nodeId: String,
        payload: Any,
        responseType: KClass<R>,
        timeoutMillis: Long,
    ): Result<R> {
        val envelope = Envelope(
            from = this.nodeId,
            to = nodeId,
            kind = Envelope.Kind.REQUEST,
            type = payload.javaClass.name,
            payload = Json.encode(payload),
            correlationId = UUID.randomUUID().toString(),
        )
        val waiter = Waiter(CountDownLatch(1))
        // Registered before transmitting, so a response that arrives quickly still finds its
        // waiter. The finally block removes it on every path, including a timeout.
        waiting[envelope.correlationId!!] = waiter
        try {
            // Without an authenticated link the request fails at once instead of waiting out the
            // timeout.
            if (!transmit(envelope)) return Result.failure(IllegalStateException("No link to $nodeId"))
            if (!waiter.latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                return Result.failure(IllegalStateException("$nodeId did not answer in ${timeoutMillis}ms"))
            }
            val response = waiter.response
                ?: return Result.failure(IllegalStateException("$nodeId returned nothing"))
            val failure = response.error
            // A non-null error means the remote side had no responder, declined, or threw.
            if (failure != null) return Result.failure(IllegalStateException("$nodeId: $failure"))
            return Result.success(Json.decode(response.payload, responseType))
        } catch (e: Exception) {
            return Result.failure(e)
        } finally {
            waiting.remove(envelope.correlationId)
        }
    }

    override fun outboxDepth(): Int = outbox.depth

    override fun <T : Any> subscribe(type: KClass<T>, handler: (T, Peer) -> Unit): AutoCloseable {
        val entry = Handler(type) { payload, sender -> @Suppress("UNCHECKED_CAST") handler(payload as T, sender) }
        // Subscribers are keyed by the exact class name that send puts in type
        // (payload.javaClass.name). A subclass payload therefore reaches only subscribers of that
        // subclass.
        val list = subscribers.computeIfAbsent(type.java.name) { CopyOnWriteArrayList() }
        list.add(entry)
        // This removes only this handler. The per-type list stays in the map.
        return AutoCloseable { list.remove(entry) }
    }

    override fun <T : Any, R : Any> respond(type: KClass<T>, handler: (T, Peer) -> R): AutoCloseable {
        val entry = Responder(type) { request, sender ->
            @Suppress("UNCHECKED_CAST")
            handler(request as T, sender)
        }
        // Only one responder may exist per type, and a second registration throws
        // IllegalStateException. Closing removes the entry only if it is still this one.
        val previous = responders.putIfAbsent(type.java.name, entry)
        if (previous != null) {
            error("A responder for ${type.simpleName} is already registered on this node")
        }
        return AutoCloseable { responders.remove(type.java.name, entry) }
    }

    // --- transport -------------------------------------------------------------------------

    private fun acceptLoop(socket: ServerSocket) {
        while (running) {
            // Accept errors while running are logged and the loop carries on. After close, the
            // loop ends.
            val client = try { socket.accept() } catch (e: Exception) {
                if (running) logger.warn("Mesh accept failed", e)
                continue
            }
            // An accepted link opens with a challenge; until the dialer has proven the secret, any
            // frame but the handshake only closes it. The nonce is held before the link reads.
            val nonce = security.nonce()
            val connection = register(client, nonce)
            connection.send(Envelope(from = nodeId, kind = Envelope.Kind.CHALLENGE,
                type = Challenge::class.java.name, payload = Json.encode(Challenge(nonce))))
        }
    }

    private fun dial(seed: String) {
        val (host, portPart) = seed.substringBeforeLast(':', seed) to seed.substringAfterLast(':', "")
        val remotePort = portPart.toIntOrNull() ?: port
        try {
            val socket = transport.connect(host, remotePort, 3000)
            register(socket)
        } catch (e: Exception) {
            logger.debug("Could not reach seed $seed: ${e.message}")
        }
    }

    private fun register(socket: Socket, challenge: String? = null): Connection {
        // Frames are small and latency-sensitive, so Nagle batching is turned off.
        socket.tcpNoDelay = true
        socket.keepAlive = true
        val connection = Connection(
            socket = socket,
            logger = logger,
            onEnvelope = { envelope, link -> handle(envelope, link) },
            onClosed = { closed ->
                connections.remove(closed)
                val peerId = closed.remoteNodeId
                if (peerId != null) peers[peerId]?.let { if (it.connection === closed) it.connection = null }
            },
        )
        connection.pendingNonce = challenge
        connections.add(connection)
        connection.start()
        return connection
    }

    private fun handle(envelope: Envelope, from: Connection) {
        if (!from.authenticated) {
            // The handshake is the only traffic a link may carry before it has proven the secret.
            when (envelope.kind) {
                Envelope.Kind.CHALLENGE -> answerChallenge(envelope, from)
                Envelope.Kind.AUTH -> verifyCaller(envelope, from)
                Envelope.Kind.AUTH_OK -> verifyAcceptor(envelope, from)
                else -> {
                    logger.warn("Dropping a ${envelope.kind} frame from ${from.remoteAddress}: the link has not authenticated")
                    from.close()
                }
            }
            return
        }
        // An authenticated link speaks only for the node that proved itself on it.
        if (envelope.from != from.remoteNodeId) {
            logger.warn("Dropping a ${envelope.kind} frame claiming to be from '${envelope.from}' on the link to ${from.remoteNodeId}")
            return
        }
        // Evidence of life: any frame from a known peer refreshes it.
        peers[envelope.from]?.let { it.lastSeen = System.currentTimeMillis() }
        when (envelope.kind) {
            // A handshake frame on an already-authenticated link is dropped rather than allowed to
            // rewrite the link's identity.
            Envelope.Kind.CHALLENGE, Envelope.Kind.AUTH, Envelope.Kind.AUTH_OK -> {
                logger.debug("Ignoring a repeat handshake frame from ${envelope.from}")
            }
            Envelope.Kind.HEARTBEAT -> handleGossip(envelope, from)
            Envelope.Kind.MESSAGE -> {
                // Acknowledge first, then deduplicate: a resent message is re-acked, never re-handled.
                from.send(Envelope(from = nodeId, to = envelope.from, kind = Envelope.Kind.ACK,
                    type = "ack", payload = envelope.id))
                // put returns the previous value, so non-null means this id was already recorded.
                // The ACK above still goes out, which stops the sender's outbox from retrying.
                if (seen.put(envelope.id, true) != null) return
                dispatch(envelope)
            }
            Envelope.Kind.ACK -> outbox.acknowledge(envelope.payload)
            // Requests run on the worker pool so a slow responder does not stall the reader thread
            // of this link. The answer goes back on the same link.
            Envelope.Kind.REQUEST -> workers.submit { handleRequest(envelope, from) }
            // A response whose waiter is gone, because the request timed out or failed, is
            // dropped.
            Envelope.Kind.RESPONSE -> waiting[envelope.correlationId]?.let {
                it.response = envelope
                it.latch.countDown()
            }
        }
    }

    // --- handshake: mutual challenge-response -----------------------------------------------

    /** Dialer side: answer the acceptor's challenge and issue a nonce of our own. */
    private fun answerChallenge(envelope: Envelope, from: Connection) {
        val challenge = decode(envelope, Challenge::class, from) ?: return
        // A link that already holds a nonce of ours (one we accepted, or one that was answered)
        // answers no challenge: signing it would hand out a proof for another link.
        if (from.pendingNonce != null) { refuse(from, envelope.from, "it sent a challenge out of turn"); return }
        val mine = security.nonce()
        // The dialer's own nonce is held on the link. AUTH_OK is verified against it, and a second
        // CHALLENGE is refused.
        from.pendingNonce = mine
        from.send(Envelope(from = nodeId, kind = Envelope.Kind.AUTH, type = AuthProof::class.java.name,
            payload = Json.encode(AuthProof(nodeId, security.prove(challenge.nonce, nodeId), mine))))
    }

    /** Acceptor side: check the caller's proof, then prove ourselves back with the caller's nonce. */
    private fun verifyCaller(envelope: Envelope, from: Connection) {
        val auth = decode(envelope, AuthProof::class, from) ?: return
        val issued = from.pendingNonce
        // On a link this node dialed, no nonce is held before the challenge is answered, so an
        // AUTH arriving first is refused.
        if (issued == null) { refuse(from, auth.nodeId, "no challenge was issued"); return }
        if (!security.verify(issued, auth.nodeId, auth.proof)) { refuse(from, auth.nodeId, "the shared secret does not match"); return }
        // The link itself is excluded, so only a different open, authenticated link with that id
        // counts as a duplicate.
        if (isDuplicate(auth.nodeId, from)) { refuse(from, auth.nodeId, "another link from that node id is already open"); return }
        // The identity is set before the link is marked authenticated below, so the sender check
        // never sees a null id on an authenticated link.
        from.remoteNodeId = auth.nodeId
        from.pendingNonce = null
        // Marked authenticated only once AUTH_OK is out, so a heartbeat cannot reach the caller first.
        from.send(Envelope(from = nodeId, kind = Envelope.Kind.AUTH_OK, type = AuthAccepted::class.java.name,
            payload = Json.encode(AuthAccepted(nodeId, security.prove(auth.nonce, nodeId)))))
        from.authenticated = true
        from.send(gossipEnvelope())
        logger.debug("Authenticated inbound link from ${auth.nodeId}")
    }

    /** Dialer side: confirm the acceptor could prove the secret too. Only then is gossip sent. */
    private fun verifyAcceptor(envelope: Envelope, from: Connection) {
        val accepted = decode(envelope, AuthAccepted::class, from) ?: return
        val issued = from.pendingNonce
        if (issued == null) { refuse(from, accepted.nodeId, "no challenge was sent"); return }
        if (!security.verify(issued, accepted.nodeId, accepted.proof)) { refuse(from, accepted.nodeId, "it could not prove the shared secret"); return }
        if (isDuplicate(accepted.nodeId, from)) { refuse(from, accepted.nodeId, "another link from that node id is already open"); return }
        from.remoteNodeId = accepted.nodeId
        from.authenticated = true
        from.pendingNonce = null
        from.send(gossipEnvelope())
        logger.debug("Authenticated outbound link to ${accepted.nodeId}")
    }

    /** Decode a handshake payload, dropping the link if the peer cannot even speak the handshake. */
    private fun <T : Any> decode(envelope: Envelope, type: KClass<T>, from: Connection): T? = try {
        Json.decode(envelope.payload, type)
    } catch (e: Exception) {
        logger.warn("Unreadable handshake frame from ${from.remoteAddress}", e)
        from.close()
        null
    }

    private fun refuse(from: Connection, peerId: String, reason: String) {
        logger.warn("Refused a mesh connection from '$peerId' at ${from.remoteAddress}: $reason")
        from.close()
    }

    /** Whether another open, authenticated link already answers to this node id. */
    private fun isDuplicate(peerId: String, except: Connection): Boolean = connections.any {
        it !== except && it.isOpen && it.authenticated && it.remoteNodeId == peerId
    }

    // --- routing: broadcast fan-out ---------------------------------------------------------

    /**
     * Deliver a relayed broadcast locally and, when it came straight from its origin, re-flood it to
     * same-region peers. Never forwards to other regions - that is the origin's job.
     */
    private fun fanOut(envelope: Envelope) {
        val relayed = try { Json.decode(envelope.payload, Relayed::class) } catch (e: Exception) {
            logger.warn("Unreadable relayed broadcast from ${envelope.from}", e); return
        }
        // Subscribers see the origin, not this relay: a broadcast looks the same whoever routed it.
        dispatch(Envelope(id = "${envelope.id}:local", from = relayed.origin, kind = Envelope.Kind.MESSAGE,
            type = relayed.type, payload = relayed.payload))
        // A copy a relay re-flooded is only delivered.
        if (envelope.from != relayed.origin) return

        val delivery = if (relayed.reliable) Mesh.Delivery.RELIABLE else Mesh.Delivery.BEST_EFFORT
        // The peers map never holds this node, because learn rejects its own id. Skipping the
        // origin means it does not get its own broadcast back.
        peers.values.filter { it.info.region == region && it.info.nodeId != relayed.origin }
            .forEach { target ->
                val forwarded = Envelope(from = nodeId, to = target.info.nodeId, kind = Envelope.Kind.MESSAGE,
                    type = Relayed::class.java.name, payload = envelope.payload)
                // Reliable forwards get their own outbox entries, so the relay retries each
                // same-region peer until that peer acknowledges.
                if (delivery == Mesh.Delivery.RELIABLE) outbox.add(forwarded)
                transmit(forwarded)
            }
    }

    private fun dispatch(envelope: Envelope) {
        // A relayed broadcast is delivered here and re-flooded to this region.
        if (envelope.type == Relayed::class.java.name) { fanOut(envelope); return }
        val handlers = subscribers[envelope.type] ?: return
        // A message is dropped unhandled when its sender (for a relayed broadcast, the origin) is
        // not in the peer table, even though it was already acknowledged.
        val sender = peer(envelope.from) ?: return
        handlers.forEach { handler ->
            try {
                @Suppress("UNCHECKED_CAST")
                handler.consume(Json.decode(envelope.payload, handler.type), sender)
            } catch (e: Exception) {
                logger.error("A handler for ${envelope.type} threw", e)
            }
        }
    }

    // --- routing: request/response ----------------------------------------------------------

    private fun handleRequest(envelope: Envelope, from: Connection) {
        val responder = responders[envelope.type]
        val sender = peer(envelope.from)
        // A request is always answered, with an error response when no responder exists or the
        // sender is unknown.
        val response = if (responder == null || sender == null) {
            Envelope(from = nodeId, to = envelope.from, kind = Envelope.Kind.RESPONSE,
                type = "error", payload = "{}", correlationId = envelope.correlationId,
                error = "no responder for ${envelope.type}")
        } else {
            try {
                val answer = responder.answer(Json.decode(envelope.payload, responder.type), sender)
                if (answer == null) {
                    Envelope(from = nodeId, to = envelope.from, kind = Envelope.Kind.RESPONSE,
                        type = "error", payload = "{}", correlationId = envelope.correlationId,
                        error = "declined")
                } else {
                    Envelope(from = nodeId, to = envelope.from, kind = Envelope.Kind.RESPONSE,
                        type = answer.javaClass.name, payload = Json.encode(answer), correlationId = envelope.correlationId)
                }
            } catch (e: Exception) {
                logger.error("Responder for ${envelope.type} threw", e)
                Envelope(from = nodeId, to = envelope.from, kind = Envelope.Kind.RESPONSE,
                    type = "error", payload = "{}", correlationId = envelope.correlationId,
                    error = e.message ?: e.javaClass.simpleName)
            }
        }
        from.send(response)
    }

    private fun handleGossip(envelope: Envelope, from: Connection) {
        val gossip = try { Json.decode(envelope.payload, Gossip::class) } catch (e: Exception) {
            logger.warn("Unreadable gossip from ${envelope.from}", e); return
        }
        // The sender itself is learned together with the link it spoke on.
        if (gossip.self.nodeId != from.remoteNodeId) {
            logger.warn("Dropping gossip describing '${gossip.self.nodeId}' on the link to ${from.remoteNodeId}")
            return
        }
        learn(gossip.self, from)
        // Second-hand entries update a record's info but never its lastSeen or link.
        gossip.known.filter { it.nodeId != nodeId }.forEach { learn(it, null) }
    }

    private fun learn(info: NodeInfo, viaConnection: Connection?) {
        if (info.nodeId == nodeId) return
        // compute runs atomically per node id, so concurrent gossip about the same node cannot
        // create two records. The lambda never returns null, which makes the !! hold.
        val record = peers.compute(info.nodeId) { _, existing ->
            if (existing != null) {
                existing.info = info
                // Only the peer's own word is evidence of life; a second-hand listing is not.
                if (viaConnection != null) {
                    existing.lastSeen = System.currentTimeMillis()
                    existing.connection = viaConnection
                }
                existing
            } else {
                val fresh = PeerRecord(info, viaConnection)
                logger.info("Discovered node ${info.nodeId} at ${info.address}:${info.port}")
                fresh
            }
        }!!
        // Seen via gossip but no socket of its own: dial it directly.
        if (record.connection == null && viaConnection == null) {
            workers.submit { dial("${info.address}:${info.port}") }
        }
    }

    private fun tick() {
        // A link with no traffic at all - not even the heartbeats every authenticated link gets
        // each tick - has stalled: close it.
        val staleBefore = System.currentTimeMillis() - deadAfterMillis
        // With the defaults, heartbeats go out every 2 s and a link is closed after 30 s with no
        // activity.
        connections.filter { it.isOpen && it.lastActivity < staleBefore }.forEach { stalled ->
            logger.warn("Closing a stale mesh link to ${stalled.remoteNodeId ?: stalled.remoteAddress}: no traffic in ${deadAfterMillis}ms")
            stalled.close()
        }
        // Heartbeat (also serves as the gossip vehicle) - authenticated links only: an
        // unauthenticated link refuses everything but handshake frames.
        val beat = gossipEnvelope()
        connections.filter { it.isOpen && it.authenticated }.forEach { it.send(beat) }
        // Flush the outbox: anything still owed to a peer is re-sent until it is acked.
        outbox.pending().forEach { transmit(it) }
        // Re-dial peers that have gone quiet and have no link of their own.
        val now = System.currentTimeMillis()
        // This re-dials peers quiet for longer than suspectAfterMillis (6 s by default) that have
        // no link of their own.
        peers.values.filter { now - it.lastSeen > suspectAfterMillis && it.connection == null }
            .forEach { stale -> workers.submit { dial("${stale.info.address}:${stale.info.port}") } }
    }

    private fun gossipEnvelope(): Envelope = Envelope(
        from = nodeId,
        kind = Envelope.Kind.HEARTBEAT,
        type = Gossip::class.java.name,
        payload = Json.encode(Gossip(
            self = NodeInfo(nodeId, group, region, bindAddress, port, relay),
            known = peers.values.map { it.info },
        )),
    )

    /** Write an envelope down the peer's own link, or else down any authenticated link to its `to`. */
    private fun transmit(envelope: Envelope): Boolean {
        // Envelopes with no recipient, such as handshake and gossip frames, are written with
        // Connection.send directly, never through here.
        val target = envelope.to ?: return false
        // The recorded link is preferred. The scan below covers links that have authenticated
        // before gossip has recorded them on the peer.
        val direct = peers[target]?.connection?.takeIf { it.isOpen && it.authenticated }
        if (direct != null) return direct.send(envelope)
        // Only authenticated links carry traffic.
        return connections.firstOrNull { it.isOpen && it.authenticated && it.remoteNodeId == target }?.send(envelope) ?: false
    }
}

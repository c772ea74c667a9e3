package net.seldario.lattice.core.tracking

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import net.seldario.lattice.api.data.DataCollection
import net.seldario.lattice.api.data.DataSource
import net.seldario.lattice.api.data.Query
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.metrics.Metrics
import net.seldario.lattice.api.tracking.ConnectionInfo
import net.seldario.lattice.api.tracking.PlayerIdentity
import net.seldario.lattice.api.tracking.ServerVisit
import net.seldario.lattice.api.tracking.TrackedEvent
import net.seldario.lattice.api.tracking.TrackedSession
import net.seldario.lattice.api.tracking.Tracker

/**
 * The records service: it captures logins, logouts and node visits, keeps player identities and
 * alt information, records chat and commands, and answers queries about all of it.
 *
 * Events are not written to storage straight away. They go into a bounded in-memory buffer and are
 * written in batches once the buffer reaches the configured batch size, or when [flush] is called.
 *
 * IP addresses are stored plain, hashed or not at all, depending on the `addressMode` setting.
 */
class TrackingService(
    data: DataSource,
    private val nodeId: String,
    private val settings: () -> TrackingSettings,
    private val geo: GeoResolver,
    private val metrics: Metrics,
    private val logger: LatticeLogger,
) : Tracker, AutoCloseable {

    private val sessions: DataCollection<TrackedSession> =
        data.collection("tracking.sessions", TrackedSession::class) { it.id }
    private val identities: DataCollection<PlayerIdentity> =
        data.collection("tracking.identities", PlayerIdentity::class) { it.uuid.toString() }
    private val events: DataCollection<TrackedEvent> =
        data.collection("tracking.events", TrackedEvent::class) { it.id }

    /** Open sessions by player, so node transfers and disconnects find their record quickly. */
    private val openSessions = ConcurrentHashMap<UUID, String>()

    /** Events wait here until the next flush. */
    private val buffer = LinkedBlockingQueue<TrackedEvent>(BUFFER_LIMIT)

    init {
        // The gauges read the live sizes each time metrics are collected.
        metrics.gauge("lattice_tracking_open_sessions") { openSessions.size.toDouble() }
        metrics.gauge("lattice_tracking_buffered_events") { buffer.size.toDouble() }
        // These indexes match the fields that the queries below filter and sort on.
        sessions.ensureIndex("uuid", "startedAtMillis")
        sessions.ensureIndex("endedAtMillis")
        sessions.ensureIndex("address")
        identities.ensureIndex("name")
        identities.ensureIndex("playtimeMillis")
        events.ensureIndex("actor", "atMillis")
        events.ensureIndex("type", "atMillis")
        events.ensureIndex("atMillis")
    }

    /**
     * The settings supplier is called on every use, so changes apply without a restart.
     */
    fun settingsNow(): TrackingSettings = settings()

    // ---- capture ----

    /**
     * Records a connection and returns the new session. If the player already has an open
     * session, the existing one is returned instead.
     */
    override fun onConnect(connection: ConnectionInfo): TrackedSession {
        val config = settings()
        val now = System.currentTimeMillis()

        // A player who already has an open session gets that same record back, so moving between
        // nodes never opens a second session. The local map is refreshed because the session may
        // have been opened on another node.
        existingSession(connection.uuid)?.let {
            openSessions[connection.uuid] = it.id
            return it
        }

        val address = shapeAddress(connection.address, config)
        // With geo disabled an empty GeoLocation is used, so country and city are taken from its
        // defaults.
        val location = if (config.geo.enabled) geo.locate(connection.address) else GeoLocation()
        val session = TrackedSession(
            id = UUID.randomUUID().toString(),
            uuid = connection.uuid,
            name = connection.name,
            startedAtMillis = now,
            address = address,
            country = location.country,
            city = location.city,
            protocolVersion = connection.protocolVersion,
            clientBrand = connection.clientBrand,
            locale = connection.locale,
            authenticated = connection.authenticated,
            virtualHost = connection.virtualHost,
        )
        // When tracking is disabled the session is still built and returned, but it is never
        // stored, registered in openSessions or added to the identity, so later hooks will not
        // find it.
        if (!config.enabled) return session
        sessions.put(session)
        openSessions[connection.uuid] = session.id
        updateIdentity(connection, session, now)

        metrics.count("lattice_tracking_sessions_total")
        record(
            "session.start", connection.uuid,
            buildMap {
                put("name", connection.name)
                put("authenticated", connection.authenticated.toString())
                connection.clientBrand?.let { put("brand", it) }
                connection.virtualHost?.let { put("host", it) }
                location.country?.let { put("country", it) }
            },
        )
        return session
    }

    /** The player reached this node, appending a visit to their session. */
    override fun onNodeJoin(uuid: UUID, name: String) {
        if (!settings().enabled) return
        // The in-memory entry is checked first. The storage query covers sessions opened through
        // another node, and the result is cached here.
        val session = openSessions[uuid] ?: existingSession(uuid)?.id ?: return
        openSessions[uuid] = session
        sessions.update(session) {
            // The visit is stamped with this node's id. closeVisit later closes only the open
            // visits that carry that id.
            it.copy(visits = it.visits + ServerVisit(nodeId, System.currentTimeMillis()))
        }
        record("node.join", uuid, mapOf("node" to nodeId, "name" to name))
    }

    /** The player left this node. Only the visit on this node is closed, not the session. */
    override fun onNodeLeave(uuid: UUID) {
        if (!settings().enabled) return
        val session = openSessions[uuid] ?: return
        closeVisit(session)
        record("node.leave", uuid, mapOf("node" to nodeId))
    }

    /** The player disconnected for good. Closes the session and folds its time into the identity. */
    override fun onDisconnect(uuid: UUID, reason: String?) {
        // Even while disabled, the map entry is dropped so openSessions does not keep players who
        // have left.
        if (!settings().enabled) {
            openSessions.remove(uuid)
            return
        }
        // The entry is removed before the session is closed. If this node never saw the connect,
        // the open session is looked up in storage instead. With neither, nothing is recorded.
        val session = openSessions.remove(uuid) ?: existingSession(uuid)?.id ?: return
        val now = System.currentTimeMillis()
        val ended = sessions.update(session) {
            it.copy(
                endedAtMillis = now,
                disconnectReason = reason,
                visits = it.visits.map { visit ->
                    if (visit.leftAtMillis == null) visit.copy(leftAtMillis = now) else visit
                },
            )
        }
        // Playtime and lastSeen change only when the update returned a session with a duration.
        // Otherwise only the session.end event is recorded.
        ended?.durationMillis?.let { duration ->
            metrics.observe("lattice_tracking_session_duration_millis", duration.toDouble())
            identities.update(uuid.toString()) {
                it.copy(lastSeenMillis = now, playtimeMillis = it.playtimeMillis + duration)
            }
        }
        record(
            "session.end", uuid,
            buildMap {
                reason?.let { put("reason", it) }
                ended?.durationMillis?.let { put("duration-millis", it.toString()) }
            },
        )
    }

    /** Records an arbitrary event. */
    override fun record(type: String, actor: UUID?, data: Map<String, String>) {
        if (!settings().enabled) return
        val event = TrackedEvent(
            id = UUID.randomUUID().toString(),
            type = type,
            actor = actor,
            sessionId = actor?.let { openSessions[it] },
            nodeId = nodeId,
            atMillis = System.currentTimeMillis(),
            data = data,
        )
        // If offer fails the buffer holds BUFFER_LIMIT events, so the oldest one is removed to
        // make room for the newest.
        if (!buffer.offer(event)) {
            // Buffer is full: drop the oldest so the newest is kept.
            buffer.poll()
            buffer.offer(event)
            logger.warn("Tracking buffer is full - the oldest events are being dropped")
            metrics.count("lattice_tracking_events_dropped_total")
        }
        metrics.count("lattice_tracking_events_total", labels = mapOf("type" to type))
        // The batch size is read again here, so a settings change applies to the next event. A
        // batch size above BUFFER_LIMIT can never be reached, and then events are written only by
        // an explicit flush or by close.
        if (buffer.size >= settings().batchSize) flush()
    }

    /** Records a chat message, honouring the `recordChat` setting. */
    fun recordChat(uuid: UUID, name: String, message: String, channel: String = "global") {
        if (!settings().recordChat) return
        record("chat", uuid, mapOf("name" to name, "channel" to channel, "message" to message))
    }

    /** Records a command, honouring the `recordCommands` setting and the deny list. */
    fun recordCommand(uuid: UUID, name: String, line: String) {
        val config = settings()
        if (!config.recordCommands) return
        // For example "/Msg bob hi" becomes "msg". Only the command word is compared with the deny
        // list, ignoring case, but the full line is what gets stored.
        val command = line.removePrefix("/").substringBefore(' ').lowercase()
        // The deny list is checked only after recordCommands is on.
        if (config.commandDenyList.any { it.equals(command, ignoreCase = true) }) return
        record("command", uuid, mapOf("name" to name, "command" to command, "line" to line))
    }

    /** Writes every buffered event to storage. */
    fun flush() {
        // drainTo takes only the events present at this moment. Events recorded while this runs
        // stay buffered for the next flush.
        val batch = ArrayList<TrackedEvent>(buffer.size)
        buffer.drainTo(batch)
        batch.forEach(events::put)
    }

    // ---- queries ----

    /** The player's current open session, if online somewhere on the network. */
    override fun session(uuid: UUID): TrackedSession? =
        openSessions[uuid]?.let { sessions[it] } ?: existingSession(uuid)

    override fun identity(uuid: UUID): PlayerIdentity? = identities[uuid.toString()]

    override fun identityByName(name: String): PlayerIdentity? =
        identities.query(Query.of().eq("name", name).limit(1)).firstOrNull()

    /** Leaderboard by total playtime. */
    override fun topByPlaytime(limit: Int): List<PlayerIdentity> =
        identities.query(Query.of().sortedBy("playtimeMillis").limit(limit))

    /**
     * Accounts that have shared an address with [uuid] - the alt detector.
     */
    override fun alts(uuid: UUID, limit: Int): List<PlayerIdentity> {
        val identity = identities[uuid.toString()] ?: return emptyList()
        if (identity.knownAddresses.isEmpty()) return emptyList()
        // Our own uuid is seeded into seen so the player is never listed as their own alt, and
        // each other account is added at most once.
        val seen = mutableSetOf(uuid.toString())
        val result = mutableListOf<PlayerIdentity>()
        // Find sessions from each of this player's addresses, then the accounts behind them.
        for (address in identity.knownAddresses) {
            if (result.size >= limit) break
            // At most ALT_SCAN (50) sessions are read per address, so an address shared by many
            // accounts may not list all of them.
            val matches = sessions.query(Query.of().eq("address", address).limit(ALT_SCAN))
            for (session in matches) {
                val other = session.uuid ?: continue
                val key = other.toString()
                if (seen.add(key)) {
                    identities[key]?.let { result.add(it) }
                    if (result.size >= limit) break
                }
            }
        }
        return result
    }

    override fun sessions(uuid: UUID, limit: Int): List<TrackedSession> =
        sessions.query(Query.of().eq("uuid", uuid.toString()).sortedBy("startedAtMillis").limit(limit))

    override fun events(actor: UUID?, type: String?, limit: Int): List<TrackedEvent> {
        var q = Query.of().sortedBy("atMillis").limit(limit)
        if (actor != null) q = q.eq("actor", actor.toString())
        if (type != null) q = q.eq("type", type)
        return events.query(q)
    }

    override fun onlineCount(nodeId: String?): Int {
        if (!settings().enabled) return 0
        // At most ONLINE_SCAN (5,000) open sessions are read, so this count never goes above
        // 5,000.
        val open = sessions.query(Query.of().missing("endedAtMillis").limit(ONLINE_SCAN))
        return if (nodeId == null) open.size else open.count { it.currentNode == nodeId }
    }

    // ---- housekeeping ----

    /** Drops records older than the retention periods. */
    fun purge() {
        val config = settings()
        val now = System.currentTimeMillis()
        // For example, with retainSessions of 30 days, sessions that ended more than 2,592,000,000
        // ms before now are eligible.
        val sessionCutoff = now - config.retainSessions.inWholeMilliseconds
        val eventCutoff = now - config.retainEvents.inWholeMilliseconds

        // Each call removes at most PURGE_BATCH (2,000) sessions and 2,000 events. A larger
        // backlog takes repeated calls.
        // Open sessions have no endedAtMillis, which the query layer compares as less than any
        // cutoff, so only ended sessions are asked for.
        val oldSessions = sessions.query(Query.of().present("endedAtMillis").lt("endedAtMillis", sessionCutoff).limit(PURGE_BATCH))
        oldSessions.forEach { sessions.remove(it.id) }
        val oldEvents = events.query(Query.of().lt("atMillis", eventCutoff).limit(PURGE_BATCH))
        oldEvents.forEach { events.remove(it.id) }

        if (oldSessions.isNotEmpty() || oldEvents.isNotEmpty()) {
            logger.info("Tracking purge removed ${oldSessions.size} session(s) and ${oldEvents.size} event(s)")
        }
    }

    override fun close() {
        // Buffered events are moved into the events collection before that collection is flushed,
        // so nothing is left behind in memory.
        flush()
        sessions.flush()
        identities.flush()
        events.flush()
        geo.close()
    }

    // ---- internals ----

    private fun existingSession(uuid: UUID): TrackedSession? =
        sessions.query(
            Query.of().eq("uuid", uuid.toString()).missing("endedAtMillis")
                .sortedBy("startedAtMillis").limit(1),
        ).firstOrNull()

    private fun closeVisit(sessionId: String) {
        val now = System.currentTimeMillis()
        // Only visits on this node that are still open are closed. Visits on other nodes and the
        // session itself stay open.
        sessions.update(sessionId) { session ->
            session.copy(
                visits = session.visits.map { visit ->
                    if (visit.nodeId == nodeId && visit.leftAtMillis == null)
                        visit.copy(leftAtMillis = now) else visit
                },
            )
        }
    }

    private fun updateIdentity(connection: ConnectionInfo, session: TrackedSession, now: Long) {
        // The first lambda creates the identity on first sight. The second then updates it, on the
        // first connect as on later ones: it counts the session and fills the name, address and
        // country histories.
        identities.upsert(connection.uuid.toString(), {
            PlayerIdentity(uuid = connection.uuid, name = connection.name, firstSeenMillis = now, lastSeenMillis = now)
        }) { identity ->
            identity.copy(
                name = connection.name,
                lastSeenMillis = now,
                sessions = identity.sessions + 1,
                knownNames = prepend(identity.knownNames, connection.name),
                knownAddresses = session.address?.let { prepend(identity.knownAddresses, it) } ?: identity.knownAddresses,
                knownCountries = session.country?.let { prepend(identity.knownCountries, it) } ?: identity.knownCountries,
                lastAuthenticated = connection.authenticated,
            )
        }
    }

    /** Most recent first, capped so a long-lived account does not grow without bound. */
    private fun prepend(existing: List<String>, value: String): List<String> =
        (listOf(value) + existing.filterNot { it == value }).take(HISTORY_LIMIT)

    private fun shapeAddress(address: String, config: TrackingSettings): String? = when (config.addressMode) {
        // With no address stored, updateIdentity leaves knownAddresses as it is, so alts finds
        // nothing for sessions recorded in this mode.
        TrackingSettings.AddressMode.NONE -> null
        TrackingSettings.AddressMode.PLAIN -> address
        TrackingSettings.AddressMode.HASHED -> {
            // The salt is fed in before the address, so the same salt and address always give the
            // same value and alt matching still works. The hex digest is 64 characters and is cut
            // to its first 32, which keeps 128 bits. Changing the salt means new values no longer
            // match addresses that are already stored.
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(config.addressSalt.toByteArray(Charsets.UTF_8))
            digest.digest(address.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }.take(32)
        }
    }

    private companion object {
        const val BUFFER_LIMIT = 10_000
        const val PURGE_BATCH = 2_000
        const val HISTORY_LIMIT = 25
        const val ALT_SCAN = 50
        const val ONLINE_SCAN = 5_000
    }
}

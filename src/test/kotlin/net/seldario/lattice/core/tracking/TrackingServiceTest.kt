/*
 * Tests the connection tracking service on node-1 against an in-memory data source, with no geo
 * resolver. The service reads its settings through a lambda over the mutable settings field, so a
 * test changes behaviour mid-way by copying the settings. batchSize 1 writes each recorded event
 * straight away unless a test raises it. The connect helper wraps onConnect with a default
 * address. The tests then check the results through the service's query methods: addresses,
 * sessions, alts, events, purging and the online count.
 */
package net.seldario.lattice.core.tracking

import java.nio.file.Path
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration
import net.seldario.lattice.Logs
import net.seldario.lattice.api.tracking.ConnectionInfo
import net.seldario.lattice.core.data.DataSourceImpl
import net.seldario.lattice.core.data.LocalLeaseCoordinator
import net.seldario.lattice.core.data.MemoryBackend
import net.seldario.lattice.core.metrics.MetricsRegistry
import net.seldario.lattice.paper.eventually

class TrackingServiceTest {
    private val logs = Logs()
    /**
     * Reassigning this var takes effect on the service's next call, because the service reads it
     * through the lambda below.
     */
    private var settings = TrackingSettings(batchSize = 1)
    private val tracking = TrackingService(
        DataSourceImpl(MemoryBackend(), LocalLeaseCoordinator(), logs), "node-1", { settings }, NoGeoResolver, MetricsRegistry(), logs,
    )
    private val ann = UUID.randomUUID()
    private val bob = UUID.randomUUID()

    private fun connect(uuid: UUID, name: String, address: String = "10.0.0.1") =
        tracking.onConnect(ConnectionInfo(uuid, name, address))

    @Test
    fun `addresses are kept plain, hashed with the salt, or not at all`() {
        settings = settings.copy(addressMode = TrackingSettings.AddressMode.PLAIN)
        assertEquals("10.0.0.1", connect(ann, "ann").address)
        tracking.onDisconnect(ann, null)

        settings = settings.copy(addressMode = TrackingSettings.AddressMode.HASHED)
        val hashed = connect(ann, "ann").address!!
        // HASHED stores 32 lowercase hex characters, and changing the salt gives a different value
        // for the same address.
        assertTrue(hashed.matches(Regex("[0-9a-f]{32}")), hashed)
        tracking.onDisconnect(ann, null)
        settings = settings.copy(addressSalt = "other")
        val resalted = connect(ann, "ann").address
        assertTrue(resalted != hashed)
        tracking.onDisconnect(ann, null)

        settings = settings.copy(addressMode = TrackingSettings.AddressMode.NONE)
        assertNull(connect(ann, "ann").address)
        // NONE stores no address for the session. knownAddresses lists the stored forms newest
        // first: the resalted hash, the first hash, then the plain address.
        assertEquals(listOf(resalted, hashed, "10.0.0.1"), tracking.identity(ann)!!.knownAddresses)
    }

    @Test
    fun `accounts sharing an address are alts, and a reconnect keeps the open session`() {
        val first = connect(ann, "ann")
        // Connecting again while a session is open returns that same session instead of opening a
        // new one.
        assertEquals(first.id, connect(ann, "ann").id)
        connect(bob, "bob")
        connect(UUID.randomUUID(), "cat", "10.9.9.9")
        assertEquals(listOf("bob"), tracking.alts(ann, 10).map { it.name })
        assertEquals(emptyList(), tracking.alts(UUID.randomUUID(), 10))
    }

    @Test
    fun `commands honour the deny list, chat its switch, and events wait for a full batch`() {
        // With a batch size of 2, events stay buffered until two have been recorded.
        settings = settings.copy(batchSize = 2)
        // "/login" is refused by the deny list, and "hi" is dropped while recordChat is off, so
        // only "/Msg" is buffered when the check below runs.
        tracking.recordCommand(ann, "ann", "/login secret")
        tracking.recordChat(ann, "ann", "hi")
        tracking.recordCommand(ann, "ann", "/Msg bob hi")
        assertEquals(emptyList(), tracking.events(ann, null, 10), "one event waits in the buffer")
        settings = settings.copy(recordChat = true)
        tracking.recordChat(ann, "ann", "hello")
        val events = tracking.events(ann, null, 10)
        assertEquals(setOf("command", "chat"), events.map { it.type }.toSet())
        // data["command"] holds the command name lowercased and without the slash, while
        // data["line"] keeps the line as typed.
        assertEquals("msg", events.single { it.type == "command" }.data["command"])
        assertEquals("/Msg bob hi", events.single { it.type == "command" }.data["line"])
    }

    @Test
    fun `purge drops ended sessions and events past their retention`() {
        connect(ann, "ann")
        tracking.onNodeJoin(ann, "ann")
        tracking.onNodeLeave(ann)
        tracking.onDisconnect(ann, "quit")
        connect(bob, "bob")
        // ann's single session was closed by the quit, so bob is the only one counted online.
        assertEquals(1, tracking.sessions(ann, 10).size)
        assertEquals(1, tracking.onlineCount(null))
        // The pause makes the ended records strictly older than now, which a zero retention then
        // treats as expired.
        Thread.sleep(5)

        settings = settings.copy(retainSessions = Duration.ZERO, retainEvents = Duration.ZERO)
        tracking.purge()
        // Removals reach the backend through the collections' writer thread.
        eventually("the purged records to leave storage") { tracking.sessions(ann, 10).isEmpty() && tracking.events(null, null, 10).isEmpty() }
        // bob's session is still open, so it survives even a zero retention.
        assertEquals(1, tracking.sessions(bob, 10).size, "an open session stays")
        assertTrue(logs.lines.any { "Tracking purge removed 1 session(s)" in it })
    }

    @Test
    fun `geo lookup falls back when the database file is missing`() {
        // A missing database file gives the shared NoGeoResolver and a warning instead of a
        // failure.
        assertSame(NoGeoResolver, MaxMindGeoResolver.open(Path.of("missing/GeoLite2-City.mmdb"), logs))
        assertTrue(logs.lines.any { it.startsWith("WARN Geo lookup is on but") })
    }
}

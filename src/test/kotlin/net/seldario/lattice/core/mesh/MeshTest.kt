/*
 * Tests the mesh that links NETWORK-edition nodes over loopback. Full TestServer nodes cover
 * events, messages, replicated writes, leases, secret checks and TLS, while bare MeshImpl
 * instances cover relays, failure detection, the outbox file and lease races. Each node takes a
 * port found free at that moment, and later nodes name the first node as their seed. Linking and
 * replication run in the background, so conditions are polled with eventually rather than checked
 * once.
 */
package net.seldario.lattice.core.mesh

import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.io.path.copyTo
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import net.seldario.lattice.Logs
import net.seldario.lattice.api.data.collection
import net.seldario.lattice.api.mesh.Mesh
import net.seldario.lattice.api.mesh.Peer
import net.seldario.lattice.core.data.Account
import net.seldario.lattice.core.data.MeshLeaseCoordinator
import net.seldario.lattice.core.node.Edition
import net.seldario.lattice.core.serialize.Json
import net.seldario.lattice.paper.TestServer
import net.seldario.lattice.paper.moduleYaml
import net.seldario.lattice.paper.eventually
import net.seldario.lattice.testmodule.Ping

/** Network-edition nodes on 127.0.0.1 joined by the mesh. */
class MeshTest {

    /**
     * Binds port 0 to learn a free port and then closes it, so another process could take the port
     * before the node binds it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * A null seed gives an empty seeds list, making this the first node; tls is extra YAML
     * appended under mesh.
     */
    private fun node(id: String, port: Int, seed: Int?, secret: String = "shared-secret", tls: String = "") =
        TestServer(Edition.NETWORK).apply {
            settings(
                """
                node-id: "$id"
                mesh:
                  enabled: true
                  bind: "127.0.0.1"
                  port: $port
                  seeds: [${seed?.let { "\"127.0.0.1:$it\"" } ?: ""}]
                  secret: "$secret"
                  heartbeat-seconds: 1
                """.trimIndent() + "\n" + tls,
            )
            moduleJar("mesh.jar", moduleYaml("mesh", main = "MeshModule"))
        }

    @Test
    fun `two nodes see each other, cross events, messages, requests, writes and leases`() {
        val portA = freePort()
        node("alpha", portA, null).use { a ->
            a.start()
            node("beta", freePort(), portA).use { b ->
                b.start()
                eventually("both peers alive") { a.console("lat peers").contains("beta [ALIVE]") }
                assertContains(b.console("lat peers"), "alpha [ALIVE]")

                // After ping, beta's output must show both the event and the direct message, and
                // alpha must also show the event.
                assertContains(a.console("ping beta"), "answer ASK")
                eventually("the event and message on beta") { "event shout" in b.output() && "message direct from alpha" in b.output() }
                assertContains(a.output(), "event shout")
                // Events crossing the mesh must reach no LOCAL subscriber on either node.
                assertFalse("local shout" in a.output() + b.output(), "a network event reaches no LOCAL subscriber")

                val onA = a.runtime.data.collection<Account>("shared") { it.id }
                val onB = b.runtime.data.collection<Account>("shared") { it.id }
                onA.put(Account("x", "Xena", 3))
                // A write on alpha must show up in beta's collection of the same name.
                eventually("the write replicated") { onB["x"]?.coins == 3 }

                val leaseA = assertNotNull(onA.acquire("x"))
                // beta acquires a key alpha already holds, after which alpha's lease is no longer
                // held.
                val leaseB = assertNotNull(onB.acquire("x"), "alpha hands the lease over")
                assertFalse(leaseA.isHeld)
                assertTrue(leaseB.isHeld)
            }
        }
    }

    /**
     * Bare MeshImpl with a 200 ms heartbeat and suspicion after 1000 ms of silence, started at
     * once and given its own outbox file.
     */
    private fun mesh(id: String, region: String, port: Int, seed: Int?, relay: Boolean = false) =
        MeshImpl(id, "default", region, "127.0.0.1", port, listOfNotNull(seed?.let { "127.0.0.1:$it" }),
            Files.createTempDirectory("outbox").resolve("outbox.log"), Logs(), "shared-secret", relay = relay,
            heartbeatMillis = 200, suspectAfterMillis = 1_000).apply { start() }

    @Test
    fun `a relay floods a broadcast under its origin, a crashed node goes suspect, a torn outbox line loses itself`() {
        val portR = freePort()
        // origin's only seed is the relay, so local receives origin's broadcast only if the relay
        // floods it onward.
        mesh("relay", "us", portR, null, relay = true).use { _ ->
            mesh("local", "us", freePort(), portR).use { x ->
                val senders = CopyOnWriteArrayList<String>()
                x.subscribe(Ping::class) { _, peer -> senders += peer.nodeId }
                mesh("origin", "eu", freePort(), portR).use { o ->
                    eventually("all three linked") { o.peers().count { it.isAlive } == 3 && x.peer("origin") != null }
                    o.broadcast(Ping("hi"), Mesh.Delivery.RELIABLE)
                    eventually("the re-flooded copy") { senders.isNotEmpty() }
                    // local receives exactly one copy, and it names origin as the sender, not the
                    // relay.
                    assertEquals(listOf("origin"), senders)
                }
                // Once origin has closed and heartbeats stop, local marks it SUSPECT while the
                // relay still lists it.
                eventually("the gone node suspect while the relay still lists it") { x.peer("origin")?.state == Peer.State.SUSPECT }
            }
        }

        val file = Files.createTempFile("outbox", ".log")
        val kept = Envelope(from = "a", to = "b", kind = Envelope.Kind.MESSAGE, type = "t", payload = "{}")
        // The log holds one entry per line, each prefixed with +; the second line stops partway
        // through its JSON.
        Files.writeString(file, "+${Json.encode(kept)}\n+{\"id\":\"torn")
        // pending returns the complete entry and drops the torn one.
        assertEquals(listOf(kept.id), Outbox(file, Logs()).pending().map { it.id })
    }

    @Test
    fun `two nodes asking for one lease at once leave one holding it`() {
        val portA = freePort()
        mesh("alpha", "eu", portA, null).use { a ->
            mesh("beta", "eu", freePort(), portA).use { b ->
                eventually("both linked") { a.peers().count { it.isAlive } == 2 && b.peers().count { it.isAlive } == 2 }
                val leases = listOf(a, b).map { MeshLeaseCoordinator(it, Logs()).apply { start() } }
                // Each round uses a new key, and the latch releases both threads together so their
                // acquires race; exactly one coordinator must end up holding the key.
                repeat(5) { round ->
                    val gate = CountDownLatch(1)
                    leases.map { lease -> Thread { gate.await(); lease.acquire("c", "key$round", 2_000) }.apply { start() } }
                        .also { gate.countDown() }.forEach { it.join() }
                    assertEquals(1, leases.count { it.holds("c", "key$round") }, "round $round")
                }
            }
        }
    }

    @Test
    fun `a node with another secret is refused`() {
        val portA = freePort()
        node("alpha", portA, null).use { a ->
            a.start()
            node("intruder", freePort(), portA, secret = "wrong-secret").use { c ->
                c.start()
                // The refusal may be logged on either node, and the intruder must never be listed
                // as a peer.
                eventually("the refusal") { "Refused a mesh connection" in a.output() + c.output() }
                assertFalse("intruder" in a.console("lat peers"))
            }
        }
    }

    @Test
    fun `nodes sharing a keystore link over TLS`() {
        val portA = freePort()
        val tls = "  tls:\n    enabled: true\n    keystore: \"mesh.p12\"\n    keystore-password: \"changeit\""
        node("alpha", portA, null, tls = tls).use { a ->
            node("beta", freePort(), portA, tls = tls).use { b ->
                val keystore = a.data.resolve("mesh.p12")
                // keytool from the running JDK writes an RSA key pair into alpha's keystore, and
                // beta gets a copy of the same file before either node starts.
                val keytool = ProcessBuilder(
                    "${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-alias", "lattice", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=lattice", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit",
                ).inheritIO().start()
                // A non-zero exit means no keystore was written, so the test stops here.
                assertEquals(0, keytool.waitFor())
                keystore.copyTo(b.data.resolve("mesh.p12"))
                a.start()
                b.start()
                eventually("both peers alive over TLS") { a.console("lat peers").contains("beta [ALIVE]") }
                assertContains(a.console("lat doctor"), "TLS")
            }
        }
    }
}

package net.seldario.lattice.core.mesh

import java.net.ServerSocket
import kotlin.io.path.copyTo
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import net.seldario.lattice.api.data.collection
import net.seldario.lattice.core.data.Account
import net.seldario.lattice.core.node.Edition
import net.seldario.lattice.paper.TestServer
import net.seldario.lattice.paper.moduleYaml
import net.seldario.lattice.paper.eventually

/** Network-edition nodes on 127.0.0.1 joined by the mesh. */
class MeshTest {

    private fun freePort() = ServerSocket(0).use { it.localPort }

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

                assertContains(a.console("ping beta"), "answer ASK")
                eventually("the event and message on beta") { "event shout" in b.output() && "message direct from alpha" in b.output() }
                assertContains(a.output(), "local shout")
                assertFalse("local shout" in b.output(), "an event from the mesh reaches no LOCAL subscriber")

                val onA = a.runtime.data.collection<Account>("shared") { it.id }
                val onB = b.runtime.data.collection<Account>("shared") { it.id }
                onA.put(Account("x", "Xena", 3))
                eventually("the write replicated") { onB["x"]?.coins == 3 }

                val leaseA = assertNotNull(onA.acquire("x"))
                val leaseB = assertNotNull(onB.acquire("x"), "alpha hands the lease over")
                assertFalse(leaseA.isHeld)
                assertTrue(leaseB.isHeld)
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
                val keytool = ProcessBuilder(
                    "${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-alias", "lattice", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=lattice", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit",
                ).inheritIO().start()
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

package net.seldario.lattice.paper

import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.seldario.lattice.core.node.Edition
import org.bukkit.event.inventory.InventoryDragEvent
import standin.LicenseServer

class LatticePaperPluginTest {

    @Test
    fun `server edition loads a module, serves its command and reports it`() {
        TestServer(Edition.SERVER).use { host ->
            host.moduleJar("hello.jar", moduleYaml("hello", main = "HelloModule"))
            host.start()

            assertContains(host.console("hello"), "Hello, CONSOLE! (v1.0.0)")
            host.console("join Alice")
            assertContains(host.console("as Alice hello"), "[Alice] Hello, Alice! (v1.0.0)")
            // With no permissions plugin, the provider is "host": rank default, empty prefix and
            // suffix, weight 0.
            assertContains(host.console("as Alice rank"), "[Alice] host: default '' '' 0")
            // The first start writes a default lattice.yml with the sqlite backend.
            assertContains(host.data.resolve("lattice.yml").readText(), "backend: \"sqlite\"")
            assertContains(host.data.resolve("config/global/hello/greeting.yml").readText(), "greeting: \"Hello\"")
            assertContains(host.console("lat modules"), "hello v1.0.0 [ENABLED]")
            val doctor = host.console("lat doctor")
            assertContains(doctor, "Storage: sqlite (reachable)")
            assertContains(doctor, "Modules: 1 enabled")
        }
    }

    @Test
    fun `network edition keeps replaced jars for versions, rollback and disable`() {
        TestServer(Edition.NETWORK).use { host ->
            host.settings("watch:\n  modules: false\n  config: false\n")
            host.moduleJar("hello.jar", moduleYaml("hello", main = "HelloModule"))
            host.start()
            // This overwrites the same jar file with a 1.1.0 build.
            host.moduleJar("hello.jar", moduleYaml("hello", main = "HelloModule", version = "1.1.0"))

            assertContains(host.console("lat reload hello"), "Reloaded hello v1.1.0")
            assertContains(host.console("hello"), "(v1.1.0)")
            val versions = host.console("lat versions hello")
            // Versions are listed newest first, and both must appear.
            assertTrue(versions.indexOf("1.1.0") in 0 until versions.indexOf("1.0.0"), versions)

            assertContains(host.console("lat rollback hello"), "Rolled hello back to v1.0.0")
            assertContains(host.console("hello"), "(v1.0.0)")

            assertContains(host.console("lat disable hello"), "Disabled hello")
            // Disabling also removes the module's command.
            assertContains(host.console("hello"), "Unknown command")
            assertContains(host.console("lat modules"), "No modules are loaded")
        }
    }

    @Test
    fun `a module's menu runs its handlers, closes on quit, and its placeholder resolves through PlaceholderAPI`() {
        // PlaceholderAPI is enabled before Lattice, so the module's placeholder is published to
        // it.
        TestServer(Edition.SERVER, "PlaceholderAPI").use { host ->
            host.moduleJar("hello.jar", moduleYaml("hello", main = "HelloModule"))
            host.start()
            host.console("join Alice")
            host.console("as Alice shop")

            val inventory = host.console("inv Alice")
            // Colour tags are stripped from the title in this listing.
            assertContains(inventory, "Shop (27 slots)")
            assertContains(inventory, "11: DIAMOND x1 \"Buy\" | One diamond")
            val drag = InventoryDragEvent(host.server.getPlayerExact("Alice").openInventory)
            host.server.pluginManager.callEvent(drag)
            // A drag across the menu is cancelled, so no item moves.
            assertTrue(drag.isCancelled, "a drag across the menu moves nothing")
            assertContains(host.console("click Alice 11 right"), "[Alice] Bought by RIGHT")
            assertContains(host.console("close Alice"), "[Alice] Come again")
            host.console("as Alice shop")
            // Quitting with the menu open runs onClose just as closing it does.
            assertContains(host.console("quit Alice"), "[Alice] Come again")
            host.console("join Alice")
            // An identifier no one registered is left as written.
            assertContains(host.console("papi Alice %hello_greeting% %other_x%"), "Hello %other_x%")
        }
    }

    @Test
    fun `network edition tracks a player's join, chat, command and quit, and finds alts by address`() {
        TestServer(Edition.NETWORK).use { host ->
            host.data.resolve("config/global/lattice").createDirectories()
                .resolve("tracking.yml").writeText("record-chat: true\nbatch-size: 1\naddress-mode: plain\n")
            host.moduleJar("hello.jar", moduleYaml("hello", main = "HelloModule"))
            host.start()
            host.console("join Alice 81.2.69.142")
            host.console("join Bob 81.2.69.142")
            host.console("join Carol 8.8.8.8")
            // The newline right after Bob shows he is the only alt. Carol's other address keeps
            // her out.
            assertContains(host.console("as Alice alts"), "[Alice] alts: Bob\n")
            // Chat is stored as typed, tags included.
            host.console("chat Alice hello <red>there")
            host.console("as Alice lat doctor")
            host.console("quit Alice")

            val summary = host.console("lat track Alice")
            assertContains(summary, "Alice (")
            assertContains(summary, "1 session(s)")
            assertContains(summary, "Addresses as stored: 81.2.69.142")
            assertContains(host.console("lat track sessions Alice"), "Sessions for ")
            val events = host.console("lat track events Alice")
            assertContains(events, "message=hello <red>there")
            // A player's own command is recorded with its full line.
            assertContains(events, "line=/lat doctor")
        }
    }

    @Test
    fun `with LuckPerms a module reads a player's rank, prefix, suffix and weight from it`() {
        TestServer(Edition.SERVER, "LuckPerms").use { host ->
            host.moduleJar("hello.jar", moduleYaml("hello", main = "HelloModule"))
            host.start()
            host.console("join Alice")
            host.console("lp user Alice parent set admin")
            host.console("lp group admin setweight 100")
            host.console("lp group admin meta setprefix [Admin]")
            assertContains(host.console("as Alice rank"), "[Alice] luckperms: admin '[Admin]' '' 100")
        }
    }

    @Test
    fun `a module whose enable fails is rolled back, reported by doctor, and no hot load passes it`() {
        TestServer(Edition.SERVER).use { host ->
            host.moduleJar("broken.jar", moduleYaml("broken", main = "BrokenModule"))
            host.start()

            // The failed enable is rolled back, so the command it registered is gone.
            assertContains(host.console("broken"), "Unknown command")
            val doctor = host.console("lat doctor")
            assertContains(doctor, "Modules: 0 enabled")
            assertContains(doctor, "broken reported: boom")
            assertContains(host.console("lat modules"), "broken v1.0.0 [FAILED]")
            host.moduleJar("user.jar", moduleYaml("user", "depends: [broken]"))
            // A watcher thread makes the hot load, so the test polls the output. A dependency on a
            // FAILED module refuses the jar.
            eventually("the refused hot load") { "Could not load user.jar: user needs broken, which is not enabled." in host.output() }
        }
    }

    @Test
    fun `a module that needs a license is refused while the license server refuses`() {
        LicenseServer().use { licenses ->
            System.setProperty("lattice.license.url", licenses.url())
            try {
                TestServer(Edition.SERVER).use { host ->
                    host.settings("license:\n  key: TEST-KEY\n")
                    host.moduleJar("paid.jar", moduleYaml("paid", "license: paid-pack", main = "HelloModule"))
                    host.start()

                    assertContains(host.output(), "Skipped paid.jar: needs a license for 'paid-pack'")
                    assertContains(host.console("hello"), "Unknown command")
                    val license = host.console("lat license refresh")
                    assertContains(license, "Refresh failed: this license key is not valid")
                    assertContains(license, "No valid token. Paid modules will not load.")
                    // A failed refresh leaves no token file.
                    assertFalse(host.data.resolve("license.token").exists())
                }
            } finally {
                System.clearProperty("lattice.license.url")
            }
        }
    }
}

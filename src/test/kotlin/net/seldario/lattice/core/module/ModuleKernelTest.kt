/*
 * Checks how the module kernel loads jars from modules/. It covers dependency order, the reasons
 * bad modules are refused, and hot swaps when the watcher sees jars change, appear or vanish.
 */
package net.seldario.lattice.core.module

import kotlin.io.path.deleteExisting
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.seldario.lattice.core.node.Edition
import net.seldario.lattice.paper.TestServer
import net.seldario.lattice.paper.moduleYaml
import net.seldario.lattice.paper.eventually

class ModuleKernelTest {
    @Test
    fun `modules load in dependency order and bad ones are refused with a reason`() = TestServer(Edition.SERVER).use { host ->
        host.moduleJar("a-top.jar", moduleYaml("top", "depends: [base]\nsoft-depends: [extra]"))
        host.moduleJar("b-base.jar", moduleYaml("base"))
        host.moduleJar("c-lonely.jar", moduleYaml("lonely", "depends: [ghost]"))
        host.moduleJar("d-ring1.jar", moduleYaml("ring1", "depends: [ring2]"))
        host.moduleJar("e-ring2.jar", moduleYaml("ring2", "depends: [ring1]"))
        host.moduleJar("f-folia.jar", moduleYaml("foliaonly", "platforms: [folia]"))
        host.moduleJar("g-old.jar", moduleYaml("old", api = 1))
        host.start()

        val out = host.output()
        // indexOf returns -1 for a missing line, which fails the range check, so both lines must
        // be present and base must come first.
        assertTrue(out.indexOf("Enabled base v1.0.0") in 0 until out.indexOf("Enabled top v1.0.0"), out)
        assertContains(out, "Will not load lonely: missing required dependency: ghost")
        assertContains(out, "Will not load ring1: dependency cycle")
        assertContains(out, "Will not load ring2: dependency cycle")
        assertContains(out, "Skipped f-folia.jar: supports folia but this node runs paper")
        assertContains(out, "Skipped g-old.jar: built against API 1, this runtime provides 2")
        // Only base and top are enabled; every other jar is refused.
        assertContains(host.console("lat doctor"), "Modules: 2 enabled")
    }

    @Test
    fun `the watcher hot-swaps a changed jar with its state, bounces dependants, follows added and removed jars, and lets a rollback be`() =
        TestServer(Edition.NETWORK).use { host ->
            host.moduleJar("counter.jar", moduleYaml("counter", main = "CounterModule"))
            host.moduleJar("user.jar", moduleYaml("user", "depends: [counter]"))
            host.moduleJar("top.jar", moduleYaml("top", "depends: [user]"))
            host.start()
            host.console("count")
            // The second call reports 2, so the counter keeps state between calls.
            assertContains(host.console("count"), "count 2 (v1.0.0)")

            val before = host.output().length
            // Rewriting counter.jar starts the swap: dependants are disabled from the top down and
            // enabled from the bottom up.
            host.moduleJar("counter.jar", moduleYaml("counter", main = "CounterModule", version = "1.1.0"))
            eventually("the swap") { "Enabled top" in host.output().substring(before) }
            val swap = host.output().substring(before)
            val steps = listOf("Disabled top", "Disabled user", "Disabled counter", "Enabled counter v1.1.0", "Enabled user v1.0.0", "Enabled top v1.0.0")
                .map(swap::indexOf)
            // Each step must be present and appear after the one before it.
            assertTrue(steps.zipWithNext().all { (a, b) -> a in 0 until b }, swap)
            // The count goes on from 2 to 3 under the new version, so state survives the swap.
            assertContains(host.console("count"), "count 3 (v1.1.0)")

            // The reload records the running version again, and rollback must skip that copy to
            // reach 1.0.0.
            host.console("lat reload counter")
            val rollback = host.output().length
            assertContains(host.console("lat rollback counter"), "Rolled counter back to v1.0.0", message = "past the running version kept twice")
            host.moduleJar("hello.jar", moduleYaml("hello", main = "HelloModule"))
            eventually("the added jar") { "Hello, CONSOLE!" in host.console("hello") }
            // Counter is enabled once after the rollback, so adding hello must not bounce counter.
            assertEquals(1, "Enabled counter".toRegex().findAll(host.output().substring(rollback)).count(), host.output().substring(rollback))
            // The rolled-back version is still listed.
            assertContains(host.console("lat versions counter"), "1.1.0")
            host.data.resolve("modules/hello.jar").deleteExisting()
            eventually("the removed jar") { "Unknown command" in host.console("hello") }
            // The jar is written to host.folder, outside modules/, and load must use this file.
            val newer = host.moduleJar("counter-2.0.0.jar", moduleYaml("counter", main = "CounterModule", version = "2.0.0"), host.folder)
            assertEquals("2.0.0", host.runtime.kernel.load(newer).getOrThrow().descriptor.version, "the jar given, not the one in modules/")
        }
}

/*
 * Checks that FoliaScheduler hands work to each Folia scheduler of a server-edition test server.
 * Each callback counts down a latch of five and records whether it ran on the primary thread. Of
 * the five, only the async task runs off the primary thread. After Alice quits, work for her and
 * work in the unknown world "nether" come back as tasks already cancelled, without running. A
 * delayed async task stays live.
 */
package net.seldario.lattice.paper

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import net.seldario.lattice.core.node.Edition

class FoliaSchedulerTest {
    @Test
    fun `work runs on the global, async, player and chunk schedulers, and nothing for the absent`() = TestServer(Edition.SERVER).use { host ->
        host.start()
        val folia = FoliaScheduler(host.plugin)
        val threads = mutableMapOf<String, Boolean>()
        val done = CountDownLatch(5)
        fun record(name: String) = { threads[name] = host.server.isPrimaryThread; done.countDown() }
        val alice = host.server.join("Alice", "127.0.0.1")

        folia.sync(record("sync"))
        folia.async(record("async"))
        folia.onPlayer(alice.uniqueId, record("player"))
        folia.atChunk("world", 0, 0, record("chunk"))
        val repeating = folia.syncRepeating(10.milliseconds, 60.milliseconds, record("repeating"))
        assertTrue(done.await(5, TimeUnit.SECONDS))
        repeating.cancel()
        assertTrue(repeating.isCancelled)
        assertEquals(mapOf("sync" to true, "async" to false, "player" to true, "chunk" to true, "repeating" to true), threads)

        host.server.quit(alice)
        assertTrue(folia.onPlayer(alice.uniqueId) { error("ran for an offline player") }.isCancelled)
        assertTrue(folia.atChunk("nether", 0, 0) { error("ran in an unknown world") }.isCancelled)
        assertFalse(folia.asyncDelayed(1000.milliseconds) {}.isCancelled)
    }
}

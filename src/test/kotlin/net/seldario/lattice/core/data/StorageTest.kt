package net.seldario.lattice.core.data

import de.bwaldvogel.mongo.MongoServer
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.seldario.lattice.Logs
import net.seldario.lattice.api.data.Query
import net.seldario.lattice.api.data.collection
import net.seldario.lattice.core.node.Edition
import net.seldario.lattice.core.serialize.Json
import net.seldario.lattice.paper.TestServer

/**
 * rank and rating are nullable so that present/missing queries and fractional sorting can be
 * checked.
 */
data class Account(val id: String, val name: String, val coins: Int, val rank: String? = null, val rating: Double? = null)

/** Every storage backend, chosen in lattice.yml, through the runtime's DataSourceImpl and its collections. */
class StorageTest {

    /**
     * Runs the same checks against one backend. The given text is nested under "storage:".
     */
    private fun exercise(storage: String) = TestServer(Edition.SERVER).use { host ->
        host.settings("storage:\n$storage\n")
        host.start()
        val data = host.runtime.data
        // A unique name per run keeps data left in persistent backends out of the counts.
        val name = "accounts_" + System.nanoTime()
        val accounts = data.collection<Account>(name) { it.id }
        val changes = mutableListOf<String>()
        // The value is null on removal, hence "c=null".
        accounts.onChange { id, value -> changes += "$id=${value?.coins}" }

        accounts.put(Account("a", "Alice", 5))
        accounts.put(Account("b", "Bob", 20, rank = "vip"))
        accounts.put(Account("c", "Cleo", 12))
        assertEquals(6, accounts.update("a") { it.copy(coins = it.coins + 1) }?.coins)
        // update on a missing id returns null and fires no change.
        assertNull(accounts.update("zz") { it })
        // upsert creates from the first lambda and then applies the second: 0 + 1 = 1.
        assertEquals(1, accounts.upsert("d", { Account("d", "Dan", 0) }) { it.copy(coins = it.coins + 1) }.coins)
        accounts.remove("c")
        // Each put, update, upsert and remove fires exactly one change, in order.
        assertEquals(listOf("a=5", "b=20", "c=12", "a=6", "d=1", "c=null"), changes)

        accounts.acquire("a")!!.use { lease ->
            assertTrue(lease.isHeld)
            var other: Any? = null
            // From another thread with a 100 ms wait, acquire returns null while the lease is
            // held.
            Thread { other = accounts.acquire("a", 100) }.apply { start() }.join()
            assertNull(other, "a second holder waits, then gets nothing")
        }
        assertNotNull(accounts.acquire("a", 100)).close()
        // Flush and release so that the fresh collection reads from the backend, not a cache.
        accounts.flush()
        data.release(name)

        // A fresh collection reads what the backend holds.
        val stored = data.collection<Account>(name) { it.id }
        assertEquals("Alice", stored["a"]?.name)
        assertNull(stored["c"])
        assertFalse("c" in stored)
        // sortedBy defaults to descending: Bob 20 comes before Alice 6, and Dan 1 fails gt 2.
        assertEquals(listOf("Bob", "Alice"), stored.query(Query.of().gt("coins", 2).sortedBy("coins")).map { it.name })
        // Ascending with limit 1 gives the lowest: Dan with 1.
        assertEquals(listOf("Dan"), stored.query(Query.of().sortedBy("coins", descending = false).limit(1)).map { it.name })
        assertEquals(listOf("Bob"), stored.query(Query.of().present("rank")).map { it.name })
        // Alice has no rank but 6 is not below 5, so only Dan matches.
        assertEquals(listOf("Dan"), stored.query(Query.of().missing("rank").lt("coins", 5)).map { it.name })
        assertEquals(listOf("Bob"), stored.query(Query.of().eq("name", "Bob")).map { it.name })
        // find filters the decoded values: Alice 6 and Dan 1.
        assertEquals(setOf("a", "d"), stored.find { it.coins < 10 }.map { it.id }.toSet())
        assertEquals(listOf("Dan"), stored.find(1) { it.coins == 1 }.map { it.name }, "past the first stored document")
        stored.put(Account("e", "Eve", 0, rating = 2.25))
        stored.put(Account("f", "Finn", 0, rating = 2.5))
        stored.flush()
        data.release(name)
        val rated = data.collection<Account>(name) { it.id }
        // Descending, 2.5 beats 2.25, so fractions must not be truncated. Documents with no rating
        // must not break the sort.
        assertEquals(listOf("Finn"), rated.query(Query.of().sortedBy("rating").limit(1)).map { it.name }, "fractions order, missing fields sort")
        assertContains(host.console("lat doctor"), "(reachable)")
    }

    @Test
    fun `a failed write is retried before a newer one, flush waits for the write in flight, upsert keeps a value it could not read`() {
        val memory = MemoryBackend()
        var failures = 1
        var failRead = false
        // Wraps memory: the first write throws, and later writes sleep so that one stays in
        // flight.
        val backend = object : StorageBackend by memory {
            override fun write(collection: String, id: String, document: String) {
                if (failures-- > 0) error("backend down")
                Thread.sleep(200)
                memory.write(collection, id, document)
            }
            override fun read(collection: String, id: String) = if (failRead) error("backend down") else memory.read(collection, id)
        }
        // The trailing lambda is the change listener, ignored here.
        val accounts = CachingCollection("accounts", Account::class, { it.id }, backend, LocalLeaseCoordinator(), Logs()) { _, _, _ -> }
        accounts.put(Account("a", "Alice", 1))
        accounts.put(Account("a", "Alice", 2))
        // flush must not return before the retried write has landed.
        accounts.flush()
        assertContains(memory.read("accounts", "a")!!, "\"coins\":2", message = "landed when flush returns")
        // Waiting past the 200 ms delay shows that no older write lands afterwards.
        Thread.sleep(300)
        assertContains(memory.read("accounts", "a")!!, "\"coins\":2", message = "not overwritten by the older write")

        memory.write("accounts", "b", Json.encode(Account("b", "Bob", 7)))
        failRead = true
        // A failed read makes upsert throw instead of writing the default over the stored 7.
        assertFailsWith<IllegalStateException> { accounts.upsert("b", { Account("b", "Bob", 0) }) { it } }
        assertContains(memory.read("accounts", "b")!!, "\"coins\":7")
        accounts.shutdown()
    }

    @Test
    fun memory() = exercise("  backend: memory")

    @Test
    fun flatfile() = exercise("  backend: flatfile")

    @Test
    fun sqlite() = exercise("  backend: sqlite")

    /** MariaDB on 127.0.0.1, installed and started by .ci/run with a user lattice/lattice. */
    @Test
    fun mysql() = exercise(
        "  backend: mysql\n  mysql:\n    host: 127.0.0.1\n    database: lattice_test\n    username: lattice\n    password: lattice",
    )

    @Test
    fun mongo() {
        val server = MongoServer(de.bwaldvogel.mongo.backend.memory.MemoryBackend())
        // Port 0 binds any free port, and localAddress reports which one.
        server.bind("127.0.0.1", 0)
        val address = server.localAddress
        try {
            exercise("  backend: mongo\n  uri: mongodb://127.0.0.1:${address.port}\n  database: lattice")
        } finally {
            // In finally so that a failed run does not leave the server bound.
            server.shutdownNow()
        }
    }

    @Test
    fun `an unknown backend stops start-up naming the five`() = TestServer(Edition.SERVER).use { host ->
        host.settings("storage:\n  backend: redis\n")
        host.start()
        // An unknown backend name disables the plugin and lists the valid names.
        assertContains(host.output(), "storage.backend 'redis' is not one of sqlite, mysql, mongo, flatfile or memory")
        assertFalse(host.plugin.isEnabled)
    }
}

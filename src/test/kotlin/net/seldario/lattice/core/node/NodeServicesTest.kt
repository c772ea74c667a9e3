/*
 * Tests the services the runtime hands to modules: the service registry, the event bus,
 * placeholders and the module scheduler. The first three tests build ServiceRegistryImpl,
 * EventBusImpl and PlaceholderRegistryImpl directly. The scheduler test boots a network-edition
 * TestServer, schedules a repeating task through a loaded module's context, then disables that
 * module from the console. The event and placeholder tests read warnings back through the lines of
 * the logs field.
 */
package net.seldario.lattice.core.node

import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import net.seldario.lattice.Logs
import net.seldario.lattice.api.event.EventBus
import net.seldario.lattice.api.placeholder.Placeholder
import net.seldario.lattice.api.placeholder.PlaceholderSubject
import net.seldario.lattice.core.event.EventBusImpl
import net.seldario.lattice.core.placeholder.PlaceholderRegistryImpl
import net.seldario.lattice.core.service.ServiceRegistryImpl
import net.seldario.lattice.paper.TestServer
import net.seldario.lattice.paper.moduleYaml

/** The services, events, placeholders and scheduler the runtime hands to modules. */
class NodeServicesTest {
    private val logs = Logs()

    interface Greeter { fun greet(): String }

    @Test
    fun `a service handle follows binding, replacement and unbinding`() {
        val services = ServiceRegistryImpl()
        val handle = services.handle(Greeter::class)
        val seen = mutableListOf<String>()
        handle.onBind { seen += "bind ${it.greet()}" }
        handle.onUnbind { seen += "unbind" }
        assertNull(handle.orNull())

        // The second exposure replaces the first. onBind fires again with the new provider, so
        // "bind two" follows "bind one" with no "unbind" between them.
        val first = services.expose(Greeter::class, object : Greeter { override fun greet() = "one" }, "mod-a")
        val second = services.expose(Greeter::class, object : Greeter { override fun greet() = "two" }, "mod-b")
        assertFalse(first.isActive)
        // Closing the exposure that was already replaced must not unbind the live one, so the
        // handle still answers "two".
        first.close()
        assertEquals("two", handle.get().greet())
        // active() maps each bound service type to the owner id it was exposed under, here mod-b.
        assertEquals<Map<*, String>>(mapOf(Greeter::class to "mod-b"), services.active())
        // Closing the last provider empties the handle and fires onUnbind exactly once.
        second.close()
        assertFalse(handle.isPresent)
        assertEquals(listOf("bind one", "bind two", "unbind"), seen)
    }

    data class Scored(val points: Int)

    @Test
    fun `events reach subscribers by priority and scope, past a throwing one`() {
        val events = EventBusImpl(logs)
        val heard = mutableListOf<String>()
        events.subscribe(Scored::class, EventBus.Scope.ANY, 0) { heard += "any ${it.points}" }
        /**
         * Priority 10 runs ahead of priority 0. Its throw is logged rather than passed up, so the
         * ANY subscriber still hears the event.
         */
        events.subscribe(Scored::class, EventBus.Scope.LOCAL, 10) { heard += "local-first"; error("broken") }
        /**
         * A NETWORK-scoped subscriber is skipped by a plain publish and only hears publishNetwork
         * below.
         */
        val network = events.subscribe(Scored::class, EventBus.Scope.NETWORK, 5) { heard += "network" }
        events.publish(Scored(3))
        assertEquals(listOf("local-first", "any 3"), heard)
        assertTrue(logs.lines.any { "A subscriber of Scored threw" in it })

        heard.clear()
        events.publishNetwork(Scored(4))
        /**
         * A network publish reaches the NETWORK and ANY subscribers, priority 5 before 0, and
         * skips the LOCAL one.
         */
        assertEquals(listOf("network", "any 4"), heard, "a network event reaches this node as it reaches others")
        network.close()
    }

    @Test
    fun `placeholders fill tokens, refuse a duplicate identifier and survive a throwing one`() {
        val published = mutableListOf<String>()
        // The second argument runs for each accepted registration and returns the closer that
        // undoes it; here it records the identifiers currently published.
        val registry = PlaceholderRegistryImpl(logs) { published += it.identifier; AutoCloseable { published -= it.identifier } }
        val handle = registry.register(Placeholder("Coins").on("balance") { "${it?.name}:10" }.on("boom") { error("no") })
        // Identifiers clash regardless of case, so 'coins' is refused with a warning and is never
        // published, while 'Coins' keeps answering.
        registry.register(Placeholder("coins").on("balance") { "other" })
        assertTrue(logs.lines.any { "'coins' is already registered" in it })

        val ann = PlaceholderSubject(null, "ann")
        // Tokens match regardless of case, so %COINS_balance% fills as "ann:10". A throwing
        // handler, an unknown identifier and a lone "%" are all left exactly as written.
        assertEquals("ann:10 %coins_boom% %nobody_x% 5%", registry.fill("%COINS_balance% %coins_boom% %nobody_x% 5%", ann))
        assertTrue(logs.lines.any { "Placeholder %coins_boom% threw" in it })
        assertEquals(listOf("Coins"), published)
        handle.close()
        // After close the token is no longer filled, and the publish closer has removed the
        // identifier.
        assertEquals("%coins_balance%", registry.fill("%coins_balance%", ann))
        assertTrue(published.isEmpty())
    }

    @Test
    fun `a module's repeating tasks stop when it is disabled`() = TestServer(Edition.NETWORK).use { host ->
        host.moduleJar("quiet.jar", moduleYaml("quiet"))
        host.start()
        val runs = AtomicInteger()
        // The task repeats every 50 ms after a 50 ms delay. Scheduling it through the module's own
        // context ties it to that module.
        val task = host.runtime.kernel.module("quiet")!!.context.scheduler.syncRepeating(50.milliseconds, 50.milliseconds) { runs.incrementAndGet() }
        Thread.sleep(300)
        assertTrue(runs.get() > 0)
        assertContains(host.console("lat disable quiet"), "Disabled quiet")
        // Disabling the module must cancel the task, and the run count must not move during a
        // further 200 ms.
        assertTrue(task.isCancelled)
        val after = runs.get()
        Thread.sleep(200)
        assertEquals(after, runs.get())
    }
}

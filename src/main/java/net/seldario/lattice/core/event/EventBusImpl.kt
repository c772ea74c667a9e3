package net.seldario.lattice.core.event

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import net.seldario.lattice.api.event.EventBus
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.mesh.Mesh
import net.seldario.lattice.core.serialize.Json

/**
 * The core [EventBus]. It is also where a local event turns into a mesh event, so the one call a
 * module was already making starts to cross nodes.
 *
 * One discipline keeps it honest: an event that arrived from the mesh is delivered to this node's
 * subscribers on its way in, but it is never put back on the mesh. Without that, two nodes subscribed
 * to the same event would relay it to each other forever.
 */
class EventBusImpl(private val logger: LatticeLogger) : EventBus {

    private class Subscription(
        val type: KClass<*>,
        val scope: EventBus.Scope,
        val priority: Int,
        val handler: (Any) -> Unit,
    )

    private val subscriptions = ConcurrentHashMap<String, CopyOnWriteArrayList<Subscription>>()

    @Volatile
    private var mesh: Mesh? = null

    fun attach(mesh: Mesh): AutoCloseable {
        this.mesh = mesh

        return mesh.subscribe(NetworkEvent::class) { event, _ ->
            val list = subscriptions[event.type] ?: return@subscribe
            // Every subscription under one class name holds the same class, so the first one is
            // enough to decode with. When every subscriber has closed, the list is empty and the
            // event is dropped.
            val localSubscription = list.firstOrNull() ?: return@subscribe

            val decoded = try {
                // The subscriber registered the Kotlin class; the envelope carried its JSON. This is
                // the bridge between the two.
                Json.decode(event.payload, localSubscription.type)
            } catch (e: Exception) {
                // A payload this node cannot decode is logged and skipped; it never reaches a
                // subscriber and never fails the mesh callback.
                logger.error("Could not decode a network event of type ${event.type}", e)
                return@subscribe
            }

            // Arriving from the mesh: counts as network-scoped, and is never broadcast again.
            deliver(decoded, EventBus.Scope.NETWORK)
        }
    }

    /**
     * Local publish only delivers on this node and never touches the mesh, whether or not one is
     * attached.
     */
    override fun publish(event: Any) = deliver(event, EventBus.Scope.LOCAL)

    override fun publishNetwork(event: Any, reliable: Boolean) {
        // It reaches this node's own eyes the same way it reaches every other node's: through delivery.
        deliver(event, EventBus.Scope.NETWORK)

        // The field is read once into a local so that an attach on another thread cannot change
        // the transport between the null check and the broadcast.
        val transport = mesh
        if (transport == null) {
            logger.debug("Network event ${event.javaClass.simpleName} stayed local - no mesh on this node")
            return
        }

        // Receiving nodes look their subscriptions up by this class name.
        val typeName = event.javaClass.name
        transport.broadcast(
            NetworkEvent(type = typeName, payload = Json.encode(event)),
            if (reliable) Mesh.Delivery.RELIABLE else Mesh.Delivery.BEST_EFFORT,
        )
    }

    override fun <T : Any> subscribe(
        type: KClass<T>,
        scope: EventBus.Scope,
        priority: Int,
        handler: (T) -> Unit,
    ): AutoCloseable {
        val subscription = Subscription(
            type = type,
            scope = scope,
            priority = priority,
            // Safe: subscriptions are keyed by this same class, and deliver only matches on that key.
            handler = { @Suppress("UNCHECKED_CAST") handler(it as T) },
        )

        // The key is the JVM class name, the same string publishNetwork writes into the envelope,
        // so both sides match on it.
        val list = subscriptions.computeIfAbsent(type.java.name) { CopyOnWriteArrayList() }
        list.add(subscription)
        // CopyOnWriteArrayList is written rarely and read constantly; sorting at the write means
        // delivery never has to sort.
        if (list.size > 1) list.sortByDescending { it.priority }

        // Closing removes this exact subscription. The list stays in the map even when it becomes
        // empty.
        return AutoCloseable { list.remove(subscription) }
    }

    private fun deliver(event: Any, origin: EventBus.Scope) {
        val list = subscriptions[event.javaClass.name] ?: return

        for (subscription in list) {
            // ANY accepts both origins. Events that came off the mesh arrive as NETWORK, so
            // LOCAL-only subscribers never hear them.
            if (subscription.scope != EventBus.Scope.ANY && subscription.scope != origin) continue
            try {
                subscription.handler(event)
            } catch (e: Exception) {
                // A subscriber that throws must not stop the others from hearing the event.
                logger.error("A subscriber of ${event.javaClass.simpleName} threw", e)
            }
        }
    }
}

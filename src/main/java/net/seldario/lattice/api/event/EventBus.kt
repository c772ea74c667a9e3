package net.seldario.lattice.api.event

import kotlin.reflect.KClass

/**
 * A host-agnostic event bus. Subscribers can be scoped and prioritised.
 */
public interface EventBus {

    /**
     * LOCAL reaches subscribers on this node, NETWORK reaches events that arrive from the network,
     * and ANY reaches both. ANY is the default for subscribe.
     */
    public enum class Scope { LOCAL, NETWORK, ANY }

    /** Publish to local subscribers. */
    public fun publish(event: Any)

    /** Publish across the network. */
    public fun publishNetwork(event: Any, reliable: Boolean = true)

    /**
     * Subscribes [handler] to events of [type]. [priority] orders delivery. Returns
     * an [AutoCloseable] that unsubscribes when closed.
     */
    public fun <T : Any> subscribe(
        type: KClass<T>,
        scope: Scope = Scope.ANY,
        priority: Int = 0,
        handler: (T) -> Unit,
    ): AutoCloseable
}

@file:JvmName("EventBusKt")

package net.seldario.lattice.api.event

/** Reified convenience: `eventBus.subscribe<PlayerJoinedEvent> { ... }`. */
public inline fun <reified T : Any> EventBus.subscribe(
    scope: EventBus.Scope = EventBus.Scope.ANY,
    priority: Int = 0,
    noinline handler: (T) -> Unit,
): AutoCloseable = subscribe(T::class, scope, priority, handler)

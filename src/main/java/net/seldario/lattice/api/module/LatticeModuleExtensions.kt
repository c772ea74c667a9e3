@file:JvmName("LatticeModuleKt")

package net.seldario.lattice.api.module

import kotlin.reflect.KProperty
import net.seldario.lattice.api.config.ConfigRef
import net.seldario.lattice.api.data.DataCollection
import net.seldario.lattice.api.event.EventBus
import net.seldario.lattice.api.mesh.Peer
import net.seldario.lattice.api.service.ServiceHandle
import net.seldario.lattice.api.service.ServiceRegistration

/** Registers [instance] under [T]. */
public inline fun <reified T : Any> LatticeModule.expose(instance: T): ServiceRegistration =
    expose(T::class, instance)

/** Resolves the service registered under [T]. */
public inline fun <reified T : Any> LatticeModule.service(): ServiceHandle<T> =
    service(T::class)

/** Takes ownership of the configuration declared for [T]. */
public inline fun <reified T : Any> LatticeModule.config(): ConfigRef<T> = config(T::class)

/**
 * Subscribes [handler] to [T] within [scope], and returns the registration that ends it.
 */
public inline fun <reified T : Any> LatticeModule.subscribe(
    scope: EventBus.Scope = EventBus.Scope.ANY,
    noinline handler: (T) -> Unit,
): AutoCloseable = context.subscribe(T::class, scope, 0, handler)

/** Receives inbound [T] messages. */
public inline fun <reified T : Any> LatticeModule.onMessage(
    noinline handler: (T, Peer) -> Unit,
): AutoCloseable = context.onMessage(T::class, handler)

/** Listens for host events of type [T]. */
public inline fun <reified T : Any> LatticeModule.listen(
    priority: Int = 0,
    ignoreCancelled: Boolean = true,
    noinline handler: (T) -> Unit,
): AutoCloseable = context.listen(T::class, priority, ignoreCancelled, handler)

/** Opens a [DataCollection] named [name], keyed by [id]. */
public inline fun <reified T : Any> LatticeModule.collection(
    name: String,
    noinline id: (T) -> Any,
): DataCollection<T> = context.collection(name, T::class, id)

/** Delegates to the configuration's current value. */
public operator fun <T : Any> ConfigRef<T>.getValue(thisRef: Any?, property: KProperty<*>): T =
    value

/** Delegates to the service at access time, or `null` if none is available. */
public operator fun <T : Any> ServiceHandle<T>.getValue(thisRef: Any?, property: KProperty<*>): T? =
    orNull()

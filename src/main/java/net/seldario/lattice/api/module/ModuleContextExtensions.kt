@file:JvmName("ModuleContextKt")

package net.seldario.lattice.api.module

import net.seldario.lattice.api.config.ConfigRef
import net.seldario.lattice.api.placeholder.Placeholder
import net.seldario.lattice.api.service.ServiceHandle
import net.seldario.lattice.api.service.ServiceRegistration
import net.seldario.lattice.api.text.Messages

/** Registers [instance] under [T]. */
public inline fun <reified T : Any> ModuleContext.expose(instance: T): ServiceRegistration =
    expose(T::class, instance)

/** Resolves the service registered under [T]. */
public inline fun <reified T : Any> ModuleContext.service(): ServiceHandle<T> = service(T::class)

/** Takes ownership of the configuration declared for [T]. */
public inline fun <reified T : Any> ModuleContext.config(): ConfigRef<T> = config(T::class)

/** Builds and registers a [Placeholder]. See [ModuleContext.placeholder]. */
public fun ModuleContext.placeholder(identifier: String, build: Placeholder.() -> Unit): AutoCloseable =
    placeholder(Placeholder(identifier).apply(build))

/** Listens for host events of type [T]. See [ModuleContext.listen]. */
public inline fun <reified T : Any> ModuleContext.listen(
    priority: Int = 0,
    ignoreCancelled: Boolean = true,
    noinline handler: (T) -> Unit,
): AutoCloseable = listen(T::class, priority, ignoreCancelled, handler)

/** Text bound to this module. See [ModuleContext.messages]. */
public fun ModuleContext.messages(vararg defaults: Pair<String, Any?>): Messages =
    messages(defaults.toMap())

package net.seldario.lattice.core.service

import net.seldario.lattice.api.service.ServiceHandle
import net.seldario.lattice.api.service.ServiceRegistration
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * The kernel's typed service registry.
 *
 * Modules keep a [handle] per contract type and read the live implementation from it; they
 * [expose] implementations to bind them. A handle reports absent until its contract is exposed
 * and again after its registration is closed.
 *
 * Thread-safe: bindings and lookups may happen on different threads.
 */
class ServiceRegistryImpl {

    /**
     * There is one handle per contract type, and this class never removes it. A handle fetched
     * before expose() sees the later binding.
     */
    private val handles = ConcurrentHashMap<KClass<*>, HandleImpl<*>>()

    /**
     * The cast holds because each entry is built as HandleImpl(type) under its own key.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> handle(type: KClass<T>): ServiceHandle<T> =
        handles.computeIfAbsent(type) { HandleImpl(type) } as ServiceHandle<T>

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> expose(type: KClass<T>, instance: T, owner: String): ServiceRegistration =
        (handles.computeIfAbsent(type) { HandleImpl(type) } as HandleImpl<T>).bind(instance, owner)

    /** A snapshot of what is currently live: contract type → owning module id. */
    fun active(): Map<KClass<*>, String> = handles
        .filterValues { it.isPresent }
        .mapValues { (_, handle) -> handle.ownerId ?: "?" }

    private class HandleImpl<T : Any>(private val type: KClass<T>) : ServiceHandle<T> {

        @Volatile
        private var current: Registration? = null

        // Listener lists are guarded by `this` and copied before they are notified.
        private val onBind = mutableListOf<(T) -> Unit>()
        private val onUnbind = mutableListOf<() -> Unit>()

        override val isPresent: Boolean get() = current != null

        val ownerId: String? get() = current?.owner

        override fun orNull(): T? = current?.instance

        override fun onBind(block: (T) -> Unit) {
            // The listener is added and the live instance read under one lock, but the listener
            // runs outside it.
            val live = synchronized(this) { onBind += block; current?.instance }
            // A subscriber added after binding is told about the live instance at once.
            if (live != null) block(live)
        }

        override fun onUnbind(block: () -> Unit) {
            synchronized(this) { onUnbind += block }
        }

        fun bind(instance: T, owner: String): ServiceRegistration {
            val registration = Registration(instance, owner)
            val previous = synchronized(this) { val old = current; current = registration; old }
            // A replaced registration becomes inactive, so its later close() does nothing.
            // Replacing a binding fires onBind only, never onUnbind.
            previous?.markReplaced()
            notifyBind(instance)
            return registration
        }

        private fun notifyBind(instance: T) {
            // Listeners run on a copy, outside the lock, so they may add listeners or call back
            // into the handle.
            synchronized(this) { onBind.toList() }.forEach { it(instance) }
        }

        private fun notifyUnbind() {
            synchronized(this) { onUnbind.toList() }.forEach { it() }
        }

        private inner class Registration(val instance: T, override val owner: String) : ServiceRegistration {

            @Volatile
            private var active = true

            override val isActive: Boolean get() = active

            override val type: KClass<*> get() = this@HandleImpl.type

            fun markReplaced() { active = false }

            // Clears the handle only if it still points at this registration; a newer binding is left alone.
            override fun close() {
                val wasCurrent = synchronized(this@HandleImpl) {
                    // This return leaves close() itself, so a second close, or a close after
                    // replacement, has no effect.
                    if (!active) return
                    active = false
                    val wasCurrent = current === this
                    if (wasCurrent) current = null
                    wasCurrent
                }
                // Unbind listeners run outside the lock and only when this registration was really
                // the live one.
                if (wasCurrent) notifyUnbind()
            }
        }
    }
}

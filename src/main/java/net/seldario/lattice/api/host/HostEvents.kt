/*
 * Subscribes handlers to host-native events by class, with priority and cancellation filtering,
 * returning AutoCloseable.
 */
package net.seldario.lattice.api.host

import kotlin.reflect.KClass

/**
 * Bridge to host-native events.
 */
public interface HostEvents {
    public fun <T : Any> listen(
        type: KClass<T>,
        priority: Int = 0,
        ignoreCancelled: Boolean = true,
        handler: (T) -> Unit,
    ): AutoCloseable
}

package net.seldario.lattice.api.service

import kotlin.reflect.KClass

/** The handle a module gets back when it provides a service; closing it ends the registration. */
interface ServiceRegistration : AutoCloseable {
    /** The interface this registration provides. */
    val type: KClass<*>

    /** The module that owns this registration. */
    val owner: String

    /** Whether the provider is still bound. */
    val isActive: Boolean
}

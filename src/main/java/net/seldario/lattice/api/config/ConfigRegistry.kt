package net.seldario.lattice.api.config

import kotlin.reflect.KClass

/**
 * Entry point for typed configs, looked up by class.
 */
interface ConfigRegistry {
    fun <T : Any> load(type: KClass<T>): T

    fun <T : Any> watch(type: KClass<T>): ConfigRef<T>

    /** Reloads all configs. Returns a map of failed config names → exception. */
    fun reloadAll(): Map<String, ConfigException>
}

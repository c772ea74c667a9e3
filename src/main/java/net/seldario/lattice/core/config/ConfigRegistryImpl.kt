package net.seldario.lattice.core.config

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.reflect.KClass
import net.seldario.lattice.api.config.ConfigException
import net.seldario.lattice.api.config.ConfigRef
import net.seldario.lattice.api.config.ConfigRegistry
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.text.Theme
import net.seldario.lattice.core.text.MessagesImpl
import org.yaml.snakeyaml.Yaml

/**
 * The [ConfigRegistry] implementation; it also hands out reloading message bundles.
 *
 * Files live under `{root}/global/{module}/{Name}.yml`, `{root}/group/{group}/{module}/{Name}.yml`
 * and `{root}/server/{nodeId}/{module}/{Name}.yml`.
 *
 * Loading rules:
 * - The global file is created from the config class's own defaults when it does not exist yet; a matching
 *   [firstWrite] preset replaces the defaults for that first write. An existing file always wins.
 *   Group and server files are never created. Defaults for all properties are mandatory so the global file can be generated.
 * - Levels are deep-merged in precedence order (higher wins). Lists are replaced wholesale.
 * - Unknown keys are ignored, with a warning.
 * - A merged config that does not fit the schema fails with an error that names the file ("module/Name.yml: ...").
 */
class ConfigRegistryImpl(
    private val configRoot: Path,
    private val moduleId: String,
    private val group: String,
    private val nodeId: String,
    private val logger: LatticeLogger,
    private val theme: Theme? = null,
    /** Preset keys by file name, used instead of the defaults when a global file is first written. */
    private val firstWrite: Map<String, Map<String, Any?>> = emptyMap(),
) : ConfigRegistry {
    /**
     * One handle per config class; reloadAll re-reads only the classes registered here, so a class
     * read only through load is never reloaded.
     */
    private val watched = ConcurrentHashMap<KClass<*>, RefImpl<*>>()
    private val bundles = ConcurrentHashMap<String, MessagesImpl>()

    override fun <T : Any> load(type: KClass<T>): T = read(type)

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> watch(type: KClass<T>): ConfigRef<T> =
        watched.computeIfAbsent(type) { RefImpl(type, read(type)) } as ConfigRef<T>

    /**
     * A failing class keeps its previous value and does not stop the others; the result maps each
     * failing file name to its error and is empty when every read succeeded.
     */
    override fun reloadAll(): Map<String, ConfigException> {
        val failures = LinkedHashMap<String, ConfigException>()
        // Message bundles reload first.
        bundles.values.forEach { it.reload() }
        // A failed read leaves that handle's value unchanged and calls none of its listeners.
        watched.forEach { (type, ref) ->
            try {
                replaceUnchecked(ref, type, read(type))
            } catch (e: ConfigException) {
                val file = ConfigCodec.fileName(type)
                failures[file] = e
                logger.error("[$moduleId] $file: ${e.message}")
            }
        }
        return failures
    }

    /** A reloading message bundle with the three-layer lookup (global, group, server); one per module-declared key set. */
    internal fun messages(defaults: Map<String, Any?>): MessagesImpl {
        // Bundles are keyed by the sorted, comma-joined default keys, so two calls declaring the
        // same keys in any order share one bundle, even with different default values.
        val key = defaults.keys.sorted().joinToString(",")
        return bundles.computeIfAbsent(key) {
            MessagesImpl(
                defaults,
                listOf(globalFile("messages"), groupFile("messages"), serverFile("messages")),
                logger,
                moduleId,
                theme,
            )
        }
    }

    /** The global, group and server file of every watched config class. */
    fun files(): List<Path> {
        // Every watched class adds three paths, including group and server files that may not
        // exist.
        val result = ArrayList<Path>()
        watched.keys.forEach { type ->
            val name = ConfigCodec.fileName(type)
            result.add(globalFile(name))
            result.add(groupFile(name))
            result.add(serverFile(name))
        }
        return result
    }

    private fun <T : Any> read(type: KClass<T>): T {
        val name = ConfigCodec.fileName(type)
        // Defaults must exist for any shape: generating the global file needs a full fill-in provided by defaults.
        val defaults = instantiateDefaults(type)
        val global = globalFile(name)
        // Only a missing global file is generated; its directories are created first so the write
        // cannot fail on a fresh root.
        if (!Files.exists(global)) {
            Files.createDirectories(global.parent)
            // A preset for this file replaces the defaults at the first write - written once, editable afterwards as normal.
            val seed = firstWrite[name]?.let { raw ->
                try {
                    ConfigCodec.decode(type, raw)
                } catch (e: ConfigException) {
                    // Log it and fall back to defaults.
                    logger.warn("[$moduleId] Trial preset for $name.yml does not fit the schema, using defaults: ${e.message}")
                    // A null here makes the write below fall back to the class defaults.
                    null
                }
            }
            global.writeText(ConfigCodec.encode(type, seed ?: defaults))
            logger.info("[$moduleId] Wrote default config ${configRoot.relativize(global)}")
        }

        // Global, group, server in that order, so a later level overrides an earlier one; missing
        // levels are skipped.
        var merged: Map<String, Any?> = emptyMap()
        for (source in listOf(global, groupFile(name), serverFile(name))) {
            if (Files.exists(source)) merged = deepMerge(merged, parse(source))
        }
        // Unknown keys are logged as warnings and ignored.
        ConfigCodec.unknownKeys(type, merged).forEach { key ->
            logger.warn("[$moduleId] $name.yml has an unknown key '$key' - it is ignored")
        }
        return try {
            // Only the merged result is checked against the schema, so a level may be incomplete
            // on its own as long as the merge fits.
            ConfigCodec.decode(type, merged)
        } catch (e: ConfigException) {
            // The prefix names the module and file; the cause keeps the codec's original error.
            throw ConfigException("$moduleId/$name.yml: ${e.message}", e)
        }
    }

    private fun <T : Any> instantiateDefaults(type: KClass<T>): T {
        try {
            return ConfigCodec.decode(type, emptyMap())
        } catch (e: ConfigException) {
            throw ConfigException(
                "${type.simpleName} must give every property a default so the file can be generated: ${e.message}",
                e,
            )
        }
    }

    private fun parse(file: Path): Map<String, Any?> {
        val text = try { file.readText() } catch (e: IOException) {
            throw ConfigException("${file.fileName} cannot be read: ${e.message}", e)
        }
        // A blank or comment-only file counts as an empty level rather than an error.
        if (text.isBlank()) return emptyMap()
        val loaded = try {
            Yaml().load<Any>(text)
        } catch (e: Exception) {
            throw ConfigException("${file.fileName} is not valid YAML: ${e.message}", e)
        } ?: return emptyMap()
        // A top-level list or scalar is rejected; keys are turned to strings, so a numeric YAML
        // key such as 1 becomes "1".
        if (loaded !is Map<*, *>) throw ConfigException("${file.fileName} must be a map of keys")
        return loaded.mapKeys { it.key.toString() }
    }

    /** `override` prevails; nested maps are merged recursively, scalars and lists - replaced wholesale. */
    private fun deepMerge(base: Map<String, Any?>, override: Map<String, Any?>): Map<String, Any?> {
        val result = base.toMutableMap()
        for ((key, value) in override) {
            val existing = result[key]
            // Merges only when both sides are maps; a map over a scalar, or a scalar over a map,
            // simply replaces the old value.
            result[key] = if (existing is Map<*, *> && value is Map<*, *>) {
                deepMerge(
                    existing.mapKeys { it.key.toString() },
                    value.mapKeys { it.key.toString() },
                )
            } else {
                value
            }
        }
        return result
    }

    private fun globalFile(name: String) = configRoot.resolve("global/$moduleId/$name.yml")
    private fun groupFile(name: String) = configRoot.resolve("group/$group/$moduleId/$name.yml")
    private fun serverFile(name: String) = configRoot.resolve("server/$nodeId/$moduleId/$name.yml")

    /** Pushes a freshly read value into a watched handle whose type is only known as a star projection. */
    private fun <T : Any> replaceUnchecked(ref: RefImpl<*>, type: KClass<out T>, fresh: T) {
        @Suppress("UNCHECKED_CAST")
        (ref as RefImpl<T>).replace(fresh)
    }

    /**
     * The value is volatile so readers on other threads see a replaced value without taking the
     * listener lock.
     */
    private class RefImpl<T : Any>(val type: KClass<T>, initial: T) : ConfigRef<T> {
        override @Volatile var value: T = initial
            private set

        private val listeners = ArrayList<(T) -> Unit>()

        override fun onReload(block: (T) -> Unit) {
            synchronized(listeners) { listeners.add(block) }
        }

        fun replace(fresh: T) {
            value = fresh
            // Listeners run on a copy taken under the lock, outside it, so a listener may register
            // another one without deadlocking; the new one runs from the next reload.
            val snapshot = synchronized(listeners) { listeners.toList() }
            snapshot.forEach { it(fresh) }
        }
    }
}

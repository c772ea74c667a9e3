package net.seldario.lattice.core.text

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.text.Messages
import net.seldario.lattice.api.text.Theme
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/**
 * A module's player-facing text: YAML layer files over code-defaulted values, rendered
 * through the optional [Theme].
 */
internal class MessagesImpl(
    private val defaults: Map<String, Any?>,
    private val layers: List<Path>,
    private val logger: LatticeLogger,
    private val moduleId: String,
    private val theme: Theme? = null,
) : Messages {

    /**
     * Replaced wholesale by reload, never mutated, so readers on other threads see either the old
     * map or the new one.
     */
    @Volatile
    private var values: Map<String, Any?> = emptyMap()

    /** Keys the layer files explicitly set. */
    @Volatile
    private var declared: Set<String> = emptySet()

    /**
     * generate runs first so a missing first layer is written from the defaults before reload
     * reads it back.
     */
    init {
        generate()
        reload()
    }

    override val prefix: String
        get() = (values["prefix"] ?: defaults["prefix"])?.toString() ?: ""

    override fun get(key: String, vararg placeholders: Pair<String, Any?>): String {
        // An unknown key logs a warning and returns the key itself, so the gap shows in chat
        // instead of an empty line.
        val raw = values[key] ?: defaults[key] ?: run {
            logger.warn("[$moduleId] No message declared for '$key'")
            return key
        }
        // List-shaped messages flatten to newlines here so callers that want one string (a
        // plain chat line) still see multiple lines joined with '\n'. Use [list] to keep
        // them as separate entries.
        val text = when (raw) {
            is List<*> -> raw.joinToString("\n") { it.toString() }
            else -> raw.toString()
        }
        return themed(fill(text, placeholders))
    }

    override fun list(key: String, vararg placeholders: Pair<String, Any?>): List<String> {
        // Unlike get, a missing key here returns the key as a single line without logging.
        val raw = values[key] ?: defaults[key] ?: return listOf(key)
        val lines = when (raw) {
            is List<*> -> raw.map { it.toString() }
            else -> raw.toString().split("\n")
        }
        return lines.map { themed(fill(it, placeholders)) }
    }

    override fun declares(key: String): Boolean = key in declared

    /**
     * Reload from the code defaults and then every layer in order. Later layers override
     * per key; an unreadable layer keeps the previous text.
     */
    fun reload() {
        val merged = defaults.toMutableMap()
        val fromFiles = mutableSetOf<String>()
        for (file in layers) {
            // A missing layer is skipped, not treated as an error, so optional override files need
            // not exist.
            if (!file.exists()) continue
            try {
                val node = Yaml().load<Any>(file.readText())
                if (node is Map<*, *>) {
                    for ((key, value) in node) {
                        // A null value leaves the lower layer's text in place.
                        if (value != null) {
                            merged[key.toString()] = value
                            fromFiles += key.toString()
                        }
                    }
                }
            } catch (e: Exception) {
                logger.error("[$moduleId] ${file.fileName} is not valid YAML - keeping the previous text", e)
                // Returning here drops the whole merge, including layers already read, so values
                // and declared stay a consistent pair from the last good load.
                return
            }
        }
        values = merged
        // Only keys with a non-null value in some file count; a key present only in the defaults
        // is not declared.
        declared = fromFiles
    }

    private fun themed(text: String): String = theme?.render(text) ?: text

    private fun fill(text: String, placeholders: Array<out Pair<String, Any?>>): String {
        var result = text
        // Placeholders are replaced in argument order, so a value containing another placeholder's
        // braces is itself replaced by later pairs. A null value becomes empty text.
        for ((name, value) in placeholders) result = result.replace("{$name}", value?.toString() ?: "")
        return result
    }

    /** Write the first layer from the defaults once, with a header explaining the file. */
    private fun generate() {
        // Throws on an empty layer list; the first layer is the one written and read first, so
        // later layers override it.
        val file = layers.first()
        if (file.exists()) return
        Files.createDirectories(file.parent)
        val options = DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            isPrettyFlow = true
        }
        // Sorted so the generated file lists keys alphabetically.
        val body = Yaml(options).dump(defaults.toSortedMap())
        file.writeText(
            "# Player-facing text for $moduleId.\n" +
                "# Placeholders in {braces} are filled in by the module.\n" +
                "# A key you delete falls back to its built-in default.\n\n" + body
        )
        logger.info("[$moduleId] Wrote default messages.yml")
    }
}

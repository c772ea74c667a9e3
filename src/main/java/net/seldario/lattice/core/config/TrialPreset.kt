package net.seldario.lattice.core.config

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.yaml.snakeyaml.Yaml

/**
 * Parses the bundled `trial.yml` preset: a map of config file names to their keys.
 * A string value can contain `{today}`, replaced with the current month and day (MM-dd).
 */
object TrialPreset {
    /**
     * Resource name of the bundled preset.
     */
    const val RESOURCE = "trial.yml"

    /** Parses `trial.yml` and replaces the `{today}` placeholder with [today]. */
    fun parse(text: String, today: LocalDate = LocalDate.now()): Map<String, Map<String, Any?>> {
        // An empty document yields no presets.
        val raw = Yaml().load<Any>(text) ?: return emptyMap()
        require(raw is Map<*, *>) { "trial.yml must map config file names to their keys" }
        // Top-level keys are turned to strings after filling, so a numeric file name becomes a
        // string.
        return raw.mapValues { (file, keys) ->
            requireNotNull(keys as? Map<*, *>) { "trial.yml: '$file' must be a map of keys" }
            // The date is formatted once per call, so every file in one parse gets the same value;
            // 5 March gives "03-05".
            fill(keys, today.format(MONTH_DAY)) as Map<String, Any?>
        }.mapKeys { it.key.toString() }
    }

    /** Shared formatter; `DateTimeFormatter` is thread-safe. */
    private val MONTH_DAY = java.time.format.DateTimeFormatter.ofPattern("MM-dd")

    /**
     * Maps are filled recursively; lists are not, so a map or list nested in a list keeps its
     * placeholder.
     */
    @Suppress("UNCHECKED_CAST")
    private fun fill(node: Any?, today: String): Any? = when (node) {
        is String -> node.replace("{today}", today)
        is Map<*, *> -> node.mapValues { fill(it.value, today) }.mapKeys { it.key.toString() }
        // List items are only filled when they are strings themselves.
        is List<*> -> node.map { if (it is String) it.replace("{today}", today) else it }
        else -> node
    }
}

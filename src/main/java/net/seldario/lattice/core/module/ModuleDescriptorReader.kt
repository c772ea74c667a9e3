/*
 * Loads a module's YAML descriptor, either from a jar on disk or from jar entries already held in
 * memory, and builds a ModuleDescriptor from it. Both read paths only pull out the descriptor text
 * and pass it to parse. parse requires a map root and converts keys through two helpers, one for
 * required strings and one for string lists. Descriptor problems surface as
 * InvalidModuleException, labelled with the source path.
 */
package net.seldario.lattice.core.module

import java.nio.file.Path
import java.util.jar.JarFile
import net.seldario.lattice.api.module.ModuleDescriptor
import org.yaml.snakeyaml.Yaml

/**
 * Reads and validates module.yml */
internal object ModuleDescriptorReader {
    const val DESCRIPTOR_NAME = "module.yml"

    /**
     * Accepts a jar path or in-memory bytes.
     */
    fun read(source: ModuleSource): ModuleDescriptor = when (source) {
        is ModuleSource.Jar -> read(source.path)
        is ModuleSource.Memory -> {
            // The lookup uses the exact entry name, so the descriptor must sit at the jar root;
            // Path.of(source.name) only labels errors.
            val entry = source.entries[DESCRIPTOR_NAME]
                ?: throw InvalidModuleException(Path.of(source.name), "no $DESCRIPTOR_NAME in jar")
            parse(entry.decodeToString(), Path.of(source.name))
        }
    }

    fun read(jar: Path): ModuleDescriptor {
        // use closes the jar before parsing starts, including when the entry is missing and the
        // exception is thrown inside the block.
        val text = JarFile(jar.toFile()).use { jarFile ->
            val entry = jarFile.getJarEntry(DESCRIPTOR_NAME)
                ?: throw InvalidModuleException(jar, "no $DESCRIPTOR_NAME in jar")
            jarFile.getInputStream(entry).use { it.readBytes().decodeToString() }
        }
        return parse(text, jar)
    }

    fun parse(text: String, file: Path): ModuleDescriptor {
        val root = try {
            // An empty document or a scalar or list root gets past this call but fails the map
            // cast below, so it is reported as "must be a map".
            Yaml().load<Any>(text)
        } catch (e: Exception) {
            throw InvalidModuleException(file, "$DESCRIPTOR_NAME is not valid YAML", e)
        } as? Map<*, *> ?: throw InvalidModuleException(file, "$DESCRIPTOR_NAME must be a map")

        // api goes through required first, so an absent value reports missing rather than not
        // integer; a value such as 2.0 fails toIntOrNull.
        val apiVersion = root.required(file, "api").toIntOrNull()
            ?: throw InvalidModuleException(file, "'api' must be an integer")

        return try {
            ModuleDescriptor(
                id = root.required(file, "id"),
                version = root.required(file, "version"),
                api = apiVersion,
                main = root.required(file, "main"),
                depends = root.strings(file, "depends"),
                softDepends = root.strings(file, "soft-depends"),
                provides = root.strings(file, "provides"),
                platforms = root.strings(file, "platforms").toSet(),
                authors = root.strings(file, "authors"),
                description = root["description"]?.toString(),
                license = root["license"]?.toString()?.takeIf { it.isNotBlank() },
            )
        } catch (e: IllegalArgumentException) {
            // Any IllegalArgumentException thrown while building the descriptor is reported again
            // with the descriptor's path.
            throw InvalidModuleException(file, e.message ?: "invalid descriptor", e)
        }
    }

    private fun Map<*, *>.required(file: Path, key: String): String {
        val value = get(key)?.toString()
        // Blank values count as missing; non-string scalars such as id: 5 pass as their toString
        // form.
        if (value.isNullOrBlank()) throw InvalidModuleException(file, "$DESCRIPTOR_NAME is missing '$key'")
        return value
    }

    private fun Map<*, *>.strings(file: Path, key: String): List<String> {
        // An absent or null key gives an empty list and a single string gives one element; null
        // items are dropped, so [1, null] yields ["1"].
        val value = get(key) ?: return emptyList()
        return when (value) {
            is List<*> -> value.mapNotNull { it?.toString() }
            is String -> listOf(value)
            else -> throw InvalidModuleException(file, "'$key' must be a list of strings")
        }
    }
}

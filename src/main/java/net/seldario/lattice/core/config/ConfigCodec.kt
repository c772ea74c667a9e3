/*
 * Converts annotated data classes to and from YAML-shaped data. decode walks a class's primary
 * constructor, turns each parameter name into a kebab-case key and converts the raw value with
 * convert, which calls decode again for nested sections. encode writes header comments, then
 * writeSection, writeValue and writeElement call each other to emit indented YAML, with dashed
 * placing list dashes in front of nested blocks. kebab is used in both directions, so the keys
 * that are written are the keys that are read back.
 */
package net.seldario.lattice.core.config

import java.math.BigDecimal
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.jvmErasure
import kotlin.time.Duration

import net.seldario.lattice.api.config.Comment
import net.seldario.lattice.api.config.ConfigException
import net.seldario.lattice.api.config.ConfigFile

/**
 * Turns config data classes into YAML text and back.
 *
 * Reading a file fills in its data classes and tells the author which keys took no part; writing
 * produces a full document, comments included.
 */
object ConfigCodec {

    fun fileName(type: KClass<*>): String =
        type.findAnnotation<ConfigFile>()?.name
            ?: throw ConfigException("${type.simpleName} is not annotated with @ConfigFile")

    /**
     * Builds an instance from raw Yaml.
     */
    fun <T : Any> decode(type: KClass<T>, values: Map<String, Any?>, path: String = ""): T {
        val constructor = type.primaryConstructor
            ?: throw ConfigException("${type.simpleName} needs a primary constructor")
        // Only keys that are present are stored here, so callBy gives every omitted optional
        // parameter its declared default.
        val arguments = mutableMapOf<KParameter, Any?>()
        for (parameter in constructor.parameters) {
            val name = parameter.name ?: continue
            val key = kebab(name)
            // Builds a dotted path for error messages; for example, path "database" and parameter
            // "maxPoolSize" give "database.max-pool-size".
            val here = if (path.isEmpty()) key else "$path.$key"
            // A key that is present with a null value still goes to convert, which rejects it
            // unless the type is nullable; only an absent key falls back to a default.
            if (!values.containsKey(key)) {
                if (parameter.isOptional) continue
                throw ConfigException("Missing required key '$here'")
            }
            arguments[parameter] = convert(values[key], parameter.type, here)
        }
        return try {
            // Exceptions thrown while the object is being built are rethrown as ConfigException,
            // with the class name and the original cause.
            constructor.callBy(arguments)
        } catch (e: Exception) {
            throw ConfigException("Could not build ${type.simpleName}: ${e.message}", e)
        }
    }

    /**
     * Keys present in a file that the schema does not recognise.
     */
    fun unknownKeys(type: KClass<*>, values: Map<String, Any?>): List<String> {
        val known = type.primaryConstructor?.parameters
            ?.mapNotNull { it.name }
            ?.map(::kebab)
            .orEmpty()
        // Checks only the keys of this one map against this class's parameters, so unknown keys
        // inside nested sections are not reported here.
        return values.keys.filterNot { it in known }
    }

    // ---- conversion from Yaml to typed values ----------------------------------------------

    private fun convert(raw: Any?, type: KType, path: String): Any? {
        // Erasure drops type arguments, so List<Int> becomes List; the element type is read from
        // type.arguments below.
        val target = type.jvmErasure
        if (raw == null) {
            if (type.isMarkedNullable) return null
            throw ConfigException("'$path' must not be null")
        }
        return when {
            // Any non-null scalar is accepted as a string, so 42 becomes "42".
            target == String::class -> raw.toString()
            // Numeric strings are parsed as Double first, so toInt drops the fraction: "3.7"
            // becomes 3.
            target == Int::class -> number(raw, path).toInt()
            target == Long::class -> number(raw, path).toLong()
            target == Double::class -> number(raw, path).toDouble()
            target == Float::class -> number(raw, path).toFloat()
            // Amounts are kept as BigDecimal rather than a double.
            target == BigDecimal::class -> decimal(raw, path)
            // Accepts a YAML boolean or the exact lowercase words listed, so "True" is rejected.
            target == Boolean::class -> when (raw) {
                is Boolean -> raw
                "true", "yes" -> true
                "false", "no" -> false
                else -> throw ConfigException("'$path' must be true or false, got '$raw'")
            }
            target == Duration::class -> parseDuration(raw.toString(), path)
            // Enum constants are matched by name, ignoring case, and the error message lists every
            // valid name.
            target.java.isEnum -> {
                val constants = target.java.enumConstants
                constants.firstOrNull {
                    (it as Enum<*>).name.equals(raw.toString(), ignoreCase = true)
                } ?: throw ConfigException(
                    "'$path' must be one of ${constants.joinToString(", ") { (it as Enum<*>).name }}, got '$raw'",
                )
            }
            // Each element is converted with the declared element type, and errors name the index,
            // as in "servers[2]".
            target.isSubclassOf(List::class) -> {
                val element = type.arguments.firstOrNull()?.type
                    ?: throw ConfigException("'$path' is a list with no element type")
                (raw as? List<*> ?: throw ConfigException("'$path' must be a list"))
                    .mapIndexed { index, item -> convert(item, element, "$path[$index]") }
            }
            // Sets are read from a YAML list, and duplicates collapse after conversion.
            target.isSubclassOf(Set::class) -> {
                val element = type.arguments.firstOrNull()?.type
                    ?: throw ConfigException("'$path' is a set with no element type")
                (raw as? List<*> ?: throw ConfigException("'$path' must be a list"))
                    .mapIndexed { index, item -> convert(item, element, "$path[$index]") }.toSet()
            }
            // Only the value type, argument index 1, is used; every key is turned into a string
            // with toString and is not converted further.
            target.isSubclassOf(Map::class) -> {
                val value = type.arguments.getOrNull(1)?.type
                    ?: throw ConfigException("'$path' is a map with no value type")
                (raw as? Map<*, *> ?: throw ConfigException("'$path' must be a map"))
                    .entries.associate { (key, item) -> key.toString() to convert(item, value, "$path.$key") }
            }
            else -> {
                // Any other type is treated as a nested data class; the keys are made into strings
                // and decoded under the current path.
                val section = raw as? Map<*, *> ?: throw ConfigException("'$path' must be a section")
                val nested = section.entries.associate { (key, item) -> key.toString() to item }
                decode(target as KClass<Any>, nested, path)
            }
        }
    }

    /**
     * Strings are parsed as Double, and the caller narrows the result to the target type.
     */
    private fun number(raw: Any, path: String): Number = when (raw) {
        is Number -> raw
        is String -> raw.toDoubleOrNull() ?: throw ConfigException("'$path' must be a number, got '$raw'")
        else -> throw ConfigException("'$path' must be a number, got '$raw'")
    }

    /**
     * Numbers go through toString, so a parsed double such as 0.1 becomes exactly 0.1 rather than
     * its binary expansion.
     */
    private fun decimal(raw: Any, path: String): BigDecimal = when (raw) {
        is BigDecimal -> raw
        is String -> raw.toBigDecimalOrNull()
            ?: throw ConfigException("'$path' must be an amount, got '$raw'")
        is Number -> BigDecimal(raw.toString())
        else -> throw ConfigException("'$path' must be an amount, got '$raw'")
    }

    /** Durations are written the way people read them: 30s, 5m, 2h, 1d. A bare number means seconds. */
    private fun parseDuration(raw: String, path: String): Duration {
        val text = raw.trim()
        // Treats the last character as a unit. A single digit such as "5" leaves an empty amount,
        // so the whole text is read as 5 seconds right away.
        val amount = text.dropLast(1).toLongOrNull()
            ?: text.toLongOrNull()?.let { return Duration.parse("${it}s") }
        val parsed = when {
            amount == null -> null
            text.endsWith("s") -> Duration.parse("${amount}s")
            text.endsWith("m") -> Duration.parse("${amount}m")
            text.endsWith("h") -> Duration.parse("${amount}h")
            text.endsWith("d") -> Duration.parse("${amount}d")
            else -> text.toLongOrNull()?.let { Duration.parse("${it}s") }
        }
        return parsed ?: throw ConfigException("'$path' must be a duration such as 30s, 5m, 2h or 1d, got '$raw'")
    }

    // ---- writing a schema out, comments and all --------------------------------------------

    fun encode(type: KClass<*>, instance: Any): String =
        buildString {
            // A class-level comment becomes a file header.
            type.findAnnotation<Comment>()?.lines?.forEach { append("# ").append(it).append('\n') }
            // Puts a blank line between the class comment and the generated header.
            if (type.findAnnotation<Comment>() != null) appendLine()
            appendLine("# Generated from ${type.simpleName}. Keys you delete return to their default;")
            appendLine("# keys that are not in the schema are ignored and reported on load.")
            appendLine()
            writeSection(type, instance, indent = 0)
        }

    private fun StringBuilder.writeSection(type: KClass<*>, instance: Any, indent: Int) {
        // A class without a primary constructor writes no keys at all.
        val constructor = type.primaryConstructor ?: return
        val pad = " ".repeat(indent)
        for (parameter in constructor.parameters) {
            val name = parameter.name ?: continue
            // Finds the property whose name matches the parameter; a parameter with no matching
            // member is skipped.
            val property = type.members.firstOrNull { it.name == name } ?: continue
            // If reading the property fails, the value is written as null.
            val value = runCatching { property.call(instance) }.getOrNull()
            // Each parameter's @Comment lines go above its key, at the key's indentation.
            parameter.findAnnotation<Comment>()?.lines?.forEach { append(pad).append("# ").append(it).append('\n') }
            writeValue(kebab(name), value, indent)
        }
    }

    private fun StringBuilder.writeValue(key: String, value: Any?, indent: Int) {
        val pad = " ".repeat(indent)
        when {
            value == null -> append(pad).append(key).append(": null\n")
            // Scalars go through scalar for quoting; BigDecimal counts as a Number, so it is
            // written as a quoted plain string.
            value is String || value is Number || value is Boolean || value is Duration ->
                append(pad).append(key).append(": ").append(scalar(value)).append('\n')
            value is Enum<*> -> append(pad).append(key).append(": ").append(value.name).append('\n')
            // An empty list is written inline as []; otherwise each element goes on its own line,
            // two spaces deeper.
            value is List<*> -> if (value.isEmpty()) {
                append(pad).append(key).append(": []\n")
            } else {
                append(pad).append(key).append(":\n")
                value.forEach { writeElement(it, indent + 2) }
            }
            // A set is written like a list, in iteration order, which matches how decode reads
            // sets.
            value is Set<*> -> if (value.isEmpty()) {
                append(pad).append(key).append(": []\n")
            } else {
                append(pad).append(key).append(":\n")
                value.forEach { writeElement(it, indent + 2) }
            }
            value is Map<*, *> -> if (value.isEmpty()) {
                append(pad).append(key).append(": {}\n")
            } else {
                append(pad).append(key).append(":\n")
                // Map keys pass through scalar, so a string key k is written as "k" and a numeric
                // key stays unquoted.
                value.entries.forEach { (entryKey, entryValue) ->
                    writeValue(scalar("$entryKey"), entryValue, indent + 2)
                }
            }
            else -> { // a data class, written as a nested section
                // A nested section opens a key line, and its fields are indented two spaces
                // deeper.
                append(pad).append(key).append(":\n")
                writeSection(value::class, value, indent + 2)
            }
        }
    }

    /** Writes one list element: a scalar, a nested list, a map or a nested section. */
    private fun StringBuilder.writeElement(value: Any?, indent: Int) {
        val pad = " ".repeat(indent)
        when {
            value == null || value is String || value is Number || value is Boolean || value is Duration || value is Enum<*> ->
                append(pad).append("- ").append(scalar(value)).append('\n')
            value is List<*> -> if (value.isEmpty()) {
                append(pad).append("- []\n")
            } else {
                // A non-empty nested list gets a bare dash, and its items are indented two spaces
                // further.
                append(pad).append("-\n")
                value.forEach { writeElement(it, indent + 2) }
            }
            value is Map<*, *> -> if (value.isEmpty()) {
                append(pad).append("- {}\n")
            } else {
                // First key rides on the dash, the rest line up beneath it.
                val section = StringBuilder()
                // The map's entries are rendered into a separate buffer at indent + 2, so dashed
                // can put the dash over the first key.
                value.entries.forEach { (entryKey, entryValue) ->
                    section.writeValue(scalar("$entryKey"), entryValue, indent + 2)
                }
                append(section.dashed(indent))
            }
            else -> {
                val section = StringBuilder()
                section.writeSection(value::class, value, indent + 2)
                append(section.dashed(indent))
            }
        }
    }

    /**
     * With indent 2, the block "    name: x\n    port: 1\n" becomes "  - name: x\n    port: 1\n":
     * the dash replaces two spaces of the first line.
     */
    private fun StringBuilder.dashed(indent: Int): String {
        val text = toString()
        val firstContent = text.indexOfFirst { it != ' ' && it != '\n' }
        // Blocks that are not indented as expected get the dash in front of their trimmed text.
        if (firstContent < indent + 2) {
            // Also covers an empty block, where indexOfFirst returns -1, giving just the indent
            // and a dash.
            return " ".repeat(indent) + "- " + text.trimStart()
        }
        // The first line of this block sits where the dash goes.
        return text.substring(0, indent) + "- " + text.substring(indent + 2)
    }

    /**
     * Produces a YAML scalar that decode can read back; strings are double-quoted, with
     * backslashes, quotes and line breaks escaped.
     */
    private fun scalar(value: Any?): String = when (value) {
        null -> "null"
        is BigDecimal -> "\"${value.toPlainString()}\""
        is Number, is Boolean -> value.toString()
        is Duration -> "\"${value.inWholeSeconds}s\""
        is Enum<*> -> value.name
        else -> "\"${value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")}\""
    }

    /** serverName becomes server-name. */
    fun kebab(name: String): String = buildString {
        // Puts a dash before each uppercase letter except at the start and lowercases it:
        // "serverName" becomes "server-name" and "URL" becomes "u-r-l".
        for (character in name) {
            if (character.isUpperCase()) {
                if (isNotEmpty()) append('-')
                append(character.lowercaseChar())
            } else {
                append(character)
            }
        }
    }
}

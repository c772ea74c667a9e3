package net.seldario.lattice.core.serialize

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.databind.util.LRUMap
import com.fasterxml.jackson.module.kotlin.jacksonMapperBuilder
import kotlin.reflect.KClass

/**
 * The Lattice JSON codec: a shared Jackson mapper (Kotlin module) with these conventions:
 *
 * - `null` values are omitted from output;
 * - unknown properties are tolerated on read;
 * - Kotlin types deserialize without per-class adapters.
 */
object Json {

    /** Mutable only so [forgetModuleTypes] can swap in a fresh instance. */
    @Volatile
    var mapper: ObjectMapper = build()
        private set

    /**
     * Rebuilds the mapper so the previous instance, and any cached structures it held for
     * serialized module types, is no longer reachable from here.
     */
    fun forgetModuleTypes() {
        // encode, decode, convert and toMap read the field on every call, so they move to the new
        // mapper at once.
        mapper = build()
    }

    /**
     * LRUMap(16, 200) starts with 16 entries and keeps at most 200 resolved types.
     */
    private fun build(): ObjectMapper = jacksonMapperBuilder()
        // Bound the type cache so it cannot grow without limit as many types are serialized.
        .typeFactory(TypeFactory.defaultInstance().withCache(LRUMap(16, 200)))
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .serializationInclusion(JsonInclude.Include.NON_NULL)
        .build()

    /** Encodes [value] to a compact JSON string. */
    fun encode(value: Any): String = mapper.writeValueAsString(value)

    /** Decodes [text] into an instance of [type]. Unknown properties are ignored. */
    fun <T : Any> decode(text: String, type: KClass<T>): T = mapper.readValue(text, type.java)

    /** Converts an already-parsed [value] (e.g. a map) into an instance of [type]. */
    fun <T : Any> convert(value: Any, type: KClass<T>): T = mapper.convertValue(value, type.java)

    /** Projects [value] into a plain key/value map. */
    @Suppress("UNCHECKED_CAST")
    fun toMap(value: Any): Map<String, Any?> = mapper.convertValue(value, Map::class.java) as Map<String, Any?>
}

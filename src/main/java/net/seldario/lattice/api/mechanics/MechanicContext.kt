package net.seldario.lattice.api.mechanics

import java.util.UUID

/**
 * A bag of named values describing what just happened.
 * Rules match against it and actions read parameters from it.
 */
data class MechanicContext(private val values: Map<String, String> = emptyMap()) {

  fun string(key: String): String? = values[key]

  /**
   * Yields null both when the key is absent and when its value is not a valid UUID string.
   */
  fun uuid(key: String): UUID? = values[key]?.let { runCatching { UUID.fromString(it) }.getOrNull() }

  fun double(key: String): Double? = values[key]?.toDoubleOrNull()

  fun int(key: String): Int? = values[key]?.toIntOrNull()

  /**
   * A null value leaves this context unchanged instead of storing "null"; otherwise returns a
   * copy, replacing any earlier value for the key.
   */
  fun with(key: String, value: Any?): MechanicContext =
    if (value == null) this else copy(values = values + (key to value.toString()))

  fun asMap(): Map<String, String> = values

  /** True if every (key, value) pair in [filters] is present and equal in this context. */
  fun matches(filters: Map<String, String>): Boolean = filters.all { (k, v) -> values[k] == v }

  companion object {
    /**
     * Pairs with null values are dropped; on duplicate keys the last pair wins.
     */
    fun of(vararg pairs: Pair<String, Any?>): MechanicContext =
      MechanicContext(pairs.mapNotNull { (k, v) -> v?.let { k to it.toString() } }.toMap())
  }
}

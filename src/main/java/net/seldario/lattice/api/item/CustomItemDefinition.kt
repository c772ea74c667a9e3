/*
 * Immutable item description; every field has a default, so callers set only the fields that
 * differ.
 */
package net.seldario.lattice.api.item

data class CustomItemDefinition(
    val displayName: String = "",
    val material: String = "STICK",
    val lore: List<String> = emptyList(),
    val glowing: Boolean = false,
    val customModelData: Int? = null,
    val joinSlot: Int? = null,
    val settings: Map<String, String> = emptyMap(),
)

package net.seldario.lattice.api.menu

/**
 * One clickable inventory slot.
 *
 * @property material a Bukkit `Material` name, such as `DIAMOND`.
 * @property name display name as a MiniMessage string.
 * @property lore lore lines as MiniMessage strings.
 * @property amount stack size shown in the slot.
 * @property glowing renders the item under the enchantment glint.
 * @property customModelData a `custom_model_data` value for resource packs.
 * @property texture base64 texture value for a player head.
 * @property onClick run when a viewer clicks the slot, with the viewer in the
 *   [MenuClick].
 */
data class MenuItem(
    val material: String,
    val name: String? = null,
    val lore: List<String> = emptyList(),
    val amount: Int = 1,
    val glowing: Boolean = false,
    val customModelData: Int? = null,
    val texture: String? = null,
    val onClick: ((MenuClick) -> Unit)? = null,
)

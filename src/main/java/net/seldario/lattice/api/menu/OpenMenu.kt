package net.seldario.lattice.api.menu

/**
 * A [Menu] stream on one player's inventory.
 *
 * ```kotlin
 * val open = menus.open(player, menu)
 * open.set(4, MenuItem("GOLD_INGOT", "Updated"))
 * ```
 */
interface OpenMenu {

    /** True while the player keeps the menu open. */
    val isOpen: Boolean

    /** Change one slot while the menu is open. */
    fun set(slot: Int, item: MenuItem?)

    /** Re-apply the menu's items after mutating shared state. */
    fun refresh()

    /** Close the inventory for the viewer. */
    fun close()
}

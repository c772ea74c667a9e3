package net.seldario.lattice.api.menu

import net.seldario.lattice.api.player.PlayerRef

/** A click on a [Menu] item, with helpers to reply to the resulting inventory. */
class MenuClick internal constructor(
    val player: PlayerRef,
    val slot: Int,
    val type: ClickType,
    private val menu: OpenMenu,
) {

    /** The kind of click the viewer made. */
    enum class ClickType { LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, MIDDLE, OTHER }

    /** Close the inventory for the clicking viewer. */
    fun close() = menu.close()

    /** Re-apply the menu's items, after changing shared state. */
    fun refresh() = menu.refresh()

    /** Change one slot while the menu is open. */
    fun set(slot: Int, item: MenuItem?) = menu.set(slot, item)
}

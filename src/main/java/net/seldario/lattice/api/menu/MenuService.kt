package net.seldario.lattice.api.menu

import net.seldario.lattice.api.player.PlayerRef

/**
 * Streams a [Menu] into a player's open inventory.
 *
 * ```kotlin
 * if (menus.isSupported) {
 *     val open = menus.open(player, menu)
 * }
 * ```
 */
interface MenuService {

    /** False when this backend cannot open menus. */
    val isSupported: Boolean

    /** Opens [menu] for [player]. */
    fun open(player: PlayerRef, menu: Menu): OpenMenu
}

package net.seldario.lattice.api.menu

import net.seldario.lattice.api.player.PlayerRef

/**
 * Declarative GUI description: a title and clickable slot items.
 *
 * Build once and open for any player.
 *
 * ```kotlin
 * val menu = Menu("<gold>Shop", rows = 3)
 *     .item(11, MenuItem("DIAMOND", "<aqua>Buy", onClick = { click -> buy(click.player) }))
 *     .item(15, MenuItem("BARRIER", "<red>Close", onClick = { it.close() }))
 * menus.open(player, menu)
 * ```
 */
class Menu(val title: String, val rows: Int = 3) {

    private val items = HashMap<Int, MenuItem>()
    private var filler: MenuItem? = null
    private var closeHandler: ((PlayerRef) -> Unit)? = null

    init {
        // A Bukkit chest inventory holds at most six rows of nine, so rows outside 1..6 would give
        // an invalid size.
        require(rows in 1..6) { "a menu has one to six rows, not $rows" }
    }

    /** Total inventory slots: nine per row. */
    val size: Int get() = rows * 9

    /** Place [item] in [slot]. */
    fun item(slot: Int, item: MenuItem): Menu {
        // Slots run from 0 to size - 1, so a 3-row menu accepts 0..26; placing in an occupied slot
        // replaces the earlier item.
        require(slot in 0 until size) { "slot $slot is outside a $rows-row menu" }
        items[slot] = item
        return this
    }

    /**
     * Place [item] in the first free slot. A menu with no free slot drops the
     * entry.
     */
    fun add(item: MenuItem): Menu {
        (0 until size).firstOrNull { it !in items }?.let { items[it] = item }
        return this
    }

    /** Fill every empty slot with [item], typically a pane of glass. */
    fun fill(item: MenuItem): Menu {
        // Only the last filler is kept; it is applied lazily in contents(), so items added later
        // still sit above it.
        filler = item
        return this
    }

    /** Register [handler] to run when a viewer closes the menu. */
    fun onClose(handler: (PlayerRef) -> Unit): Menu {
        closeHandler = handler
        return this
    }

    /** The slot contents, filler included. */
    fun contents(): Map<Int, MenuItem> = buildMap {
        // Filler goes in first so that putAll below overwrites it, leaving placed items on top and
        // the filler only in otherwise empty slots.
        filler?.let { fill -> (0 until this@Menu.size).forEach { put(it, fill) } }
        putAll(items)
    }

    fun closeHandler(): ((PlayerRef) -> Unit)? = closeHandler
}

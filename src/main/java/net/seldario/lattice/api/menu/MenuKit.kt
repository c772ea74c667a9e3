package net.seldario.lattice.api.menu

/**
 * Layout helpers for [Menu]: a decorative [border], a paged view, and the
 * back/forward controls that page it.
 *
 * ```kotlin
 * val page = MenuKit.page(items, state?.page ?: 0, perPage = 9)
 * page.items.forEachIndexed { i, it -> menu.item(10 + i, it.icon) }
 * MenuKit.pageButtons(menu, page, 18, 26, back, forward) { player["shop.page"] = it }
 * menus.open(player, menu)
 * ```
 */
object MenuKit {

    private const val COLUMNS = 9

    /** Slice [all] into the page at [requested], clamped to the last page. */
    fun <T> page(all: List<T>, requested: Int, perPage: Int): MenuPage<T> {
        // Ceiling division with at least one page: 20 entries at 9 per page give (19 / 9) + 1 = 3
        // pages, and an empty list still yields page 0 of 1.
        val total = if (all.isEmpty()) 1 else (all.size - 1) / perPage + 1
        // An out-of-range request is clamped, so asking for page 5 of 3 returns the last page and
        // -1 returns page 0.
        val index = requested.coerceIn(0, total - 1)
        return MenuPage(all.drop(index * perPage).take(perPage), index, total)
    }

    /** Fill the menu's outer edge with [material] panes. */
    fun border(menu: Menu, material: String = "GRAY_STAINED_GLASS_PANE") {
        val pane = MenuItem(material, " ")
        val bottom = menu.rows - 1
        repeat(menu.size) { slot ->
            val row = slot / COLUMNS
            val column = slot % COLUMNS
            // Rows are slot / 9 and columns slot % 9; in a one-row menu bottom is 0, so every slot
            // becomes a pane.
            if (row == 0 || row == bottom || column == 0 || column == COLUMNS - 1) {
                // Border panes overwrite any item already placed on the edge, so call this before
                // placing edge items.
                menu.item(slot, pane)
            }
        }
    }

    /** Place back/forward controls that call [onChange] with the target page. */
    fun <T> pageButtons(
        menu: Menu,
        pageState: MenuPage<T>,
        previousSlot: Int,
        nextSlot: Int,
        previous: MenuItem,
        next: MenuItem,
        onChange: (Int) -> Unit,
    ) {
        if (pageState.hasPrevious) {
            // The copy replaces any onClick on the supplied item with the page change.
            menu.item(previousSlot, previous.copy(onClick = { onChange(pageState.index - 1) }))
        }
        if (pageState.hasNext) {
            menu.item(nextSlot, next.copy(onClick = { onChange(pageState.index + 1) }))
        }
    }

    private val TAG = Regex("</?[^<>]+>")
    private val LEGACY_CODE = Regex("[&§](#[0-9a-fA-F]{6}|[0-9a-fA-Fk-oK-OrR])")

    /**
     * Strip MiniMessage tags and section/ampersand colour codes, leaving the
     * plain label.
     */
    fun plainTitle(raw: String): String =
        LEGACY_CODE.replace(TAG.replace(raw, ""), "")
}

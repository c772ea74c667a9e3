package net.seldario.lattice.paper

import java.util.concurrent.ConcurrentHashMap
import net.seldario.lattice.api.menu.Menu
import net.seldario.lattice.api.menu.MenuClick
import net.seldario.lattice.api.menu.MenuService
import net.seldario.lattice.api.menu.OpenMenu
import net.seldario.lattice.api.player.PlayerRef
import net.seldario.lattice.api.player.Players
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.Inventory
import org.bukkit.plugin.Plugin

/**
 * [MenuService] for Paper, backed by chest inventories.
 *
 * Title text goes through [Text]. Each [PaperOpenMenu] owns exactly one inventory, so any number
 * of menus can be open at once; the listener routes on the inventory a click is *in*.
 */
class PaperMenus(
    private val plugin: Plugin,
    private val players: Players,
) : MenuService,
    Listener {
    override val isSupported: Boolean = true

    /**
     * Keyed by inventory, so any number of menus can be open at once and a click is found by the
     * inventory it lands in.
     */
    private val open = ConcurrentHashMap<Inventory, PaperOpenMenu>()

    init {
        // Registered once on construction; close() is the only place that unregisters it.
        Bukkit.getPluginManager().registerEvents(this, plugin)
    }

    override fun open(player: PlayerRef, menu: Menu): OpenMenu {
        val handle = player.handle() as? Player
            ?: error("${player.name} is no longer online, so a menu cannot be opened for them")
        val inventory: Inventory =
            Bukkit.createInventory(null, menu.size, Text.render(menu.title))
        val session = PaperOpenMenu(menu, inventory, player, this)
        // Items are rendered before the menu is recorded or shown, so a click never reaches an
        // empty inventory.
        session.render()
        open[inventory] = session

        // open on the player's own scheduler.
        handle.scheduler.run(plugin, { handle.openInventory(inventory) }, null)
        return session
    }

    internal fun forget(inventory: Inventory): PaperOpenMenu? = open.remove(inventory)

    /** Run [block] on [player]'s own scheduler. */
    internal fun onPlayerThread(player: Player, block: () -> Unit) {
        player.scheduler.run(plugin, { block() }, null)
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onClick(event: InventoryClickEvent) {
        // Inventories that are not tracked menus are left untouched.
        val session = open[event.inventory] ?: return
        // nothing in a menu inventory ever moves.
        event.isCancelled = true

        val player = event.whoClicked as? Player ?: return

        // rawSlot can be -999 (clicked outside the window) or address the player's own bag half;
        // only the menu's own rows may resolve to anything.
        if (event.rawSlot !in 0 until session.menu.size) return
        val item = session.itemAt(event.rawSlot) ?: return
        val onClick = item.onClick ?: return

        onClick(
            MenuClick(
                player = players.find(player.uniqueId) ?: return,
                slot = event.rawSlot,
                type = translate(event.click),
                menu = session,
            ),
        )
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onDrag(event: InventoryDragEvent) {
        // A drag across a menu moves nothing either.
        if (open.containsKey(event.inventory)) event.isCancelled = true
    }

    @EventHandler
    fun onClose(event: InventoryCloseEvent) {
        // Removing on close keeps the map from holding inventories no one is viewing.
        val session = open.remove(event.inventory) ?: return
        val player = players.find(event.player.uniqueId) ?: return
        session.menu.closeHandler()?.invoke(player)
    }

    fun close() {
        // Keys are copied first because closing a viewer fires onClose, which removes entries from
        // the map.
        for (inventory in open.keys.toList()) {
            for (viewer in inventory.viewers.toList().filterIsInstance<Player>()) {
                viewer.closeInventory()
            }
        }
        open.clear()
        // Unregistering last means no click or close event reaches a cleared map.
        HandlerList.unregisterAll(this)
    }

    private fun translate(type: ClickType): MenuClick.ClickType =
        when (type) {
            ClickType.LEFT -> MenuClick.ClickType.LEFT
            ClickType.RIGHT -> MenuClick.ClickType.RIGHT
            ClickType.SHIFT_LEFT -> MenuClick.ClickType.SHIFT_LEFT
            ClickType.SHIFT_RIGHT -> MenuClick.ClickType.SHIFT_RIGHT
            ClickType.MIDDLE -> MenuClick.ClickType.MIDDLE
            else -> MenuClick.ClickType.OTHER
        }

    companion object {
        val UNKNOWN: Material = Material.BARRIER
    }
}

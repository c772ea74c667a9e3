package net.seldario.lattice.paper

import com.destroystokyo.paper.profile.ProfileProperty
import io.papermc.paper.datacomponent.DataComponentTypes
import io.papermc.paper.datacomponent.item.ResolvableProfile
import net.seldario.lattice.api.menu.Menu
import net.seldario.lattice.api.menu.MenuItem
import net.seldario.lattice.api.menu.OpenMenu
import net.seldario.lattice.api.player.PlayerRef
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack
import java.util.UUID

/**
 * A Bukkit [OpenMenu] backed by one inventory.
 *
 * The menu assigns each cell an explicit slot number, and [itemAt] looks up
 * the item currently shown in a slot.
 */
class PaperOpenMenu(
    internal val menu: Menu,
    private val inventory: Inventory,
    private val player: PlayerRef,
    private val service: PaperMenus,
) : OpenMenu {

    private val items = HashMap<Int, MenuItem>()

    override val isOpen: Boolean get() = inventory.viewers.isNotEmpty()

    internal fun itemAt(slot: Int): MenuItem? = items[slot]

    /** Reloads the menu's contents and paints every slot it defines. */
    internal fun render() {
        // Slots the menu no longer defines are emptied, then the new contents are painted.
        val contents = menu.contents()
        (items.keys - contents.keys).forEach { inventory.setItem(it, null) }
        items.clear()
        items.putAll(contents)
        for ((slot, item) in items) inventory.setItem(slot, toStack(item))
    }

    /**
     * A null item clears both the lookup entry and the inventory slot, so later clicks there find
     * nothing.
     */
    override fun set(slot: Int, item: MenuItem?) {
        if (item == null) {
            items.remove(slot)
            inventory.setItem(slot, null)
            return
        }
        items[slot] = item
        inventory.setItem(slot, toStack(item))
    }

    override fun refresh() {
        render()
    }

    /**
     * The menu is forgotten by the service before the player check, so it is dropped even when the
     * player is offline or the handle is not a Bukkit player.
     */
    override fun close() {
        service.forget(inventory)
        val handle = player.handle() as? Player ?: return
        service.onPlayerThread(handle) {
            // Closes only if this menu is still the top inventory; a different inventory opened
            // meanwhile is left alone.
            if (handle.openInventory.topInventory == inventory) handle.closeInventory()
        }
    }

    // -- rendering -------------------------------------------------------------

    /** Builds the [ItemStack] shown for [item]. */
    private fun toStack(item: MenuItem): ItemStack {
        // Unknown material names fall back to PaperMenus.UNKNOWN instead of failing the whole
        // render.
        val material = Material.matchMaterial(item.material.uppercase()) ?: PaperMenus.UNKNOWN
        // Stack size is clamped, so 0 or negative amounts show as 1 and anything above 64 shows as
        // 64.
        val stack = ItemStack(material, item.amount.coerceIn(1, 64))
        stack.editMeta { meta ->
            item.name?.let { meta.displayName(Text.renderItem(it)) }
            if (item.lore.isNotEmpty()) meta.lore(item.lore.map { Text.renderItem(it) })
            item.customModelData?.let { meta.setCustomModelData(it) }
            if (item.glowing) {
                // The enchantment only produces the glint; HIDE_ENCHANTS keeps it out of the
                // tooltip.
                meta.addEnchant(Enchantment.UNBREAKING, 1, true)
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
            }
        }
        // A texture applies only to player heads, and a blank texture is ignored.
        item.texture?.let { texture ->
            if (material != Material.PLAYER_HEAD || texture.isBlank()) return@let
            // The profile UUID is derived from the texture value, so equal
            // textures always share the same profile identity.
            val profile = Bukkit.createProfile(UUID.nameUUIDFromBytes(texture.toByteArray()))
            profile.setProperty(ProfileProperty("textures", texture))
            stack.setData(DataComponentTypes.PROFILE, ResolvableProfile.resolvableProfile(profile))
        }
        return stack
    }
}

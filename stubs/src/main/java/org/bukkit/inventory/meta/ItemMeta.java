// Stand-in for the Paper API (not the real server): an item's name, lore, model data, enchantments and
// flags.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/**
 * Holds item settings in plain fields.
 */
public class ItemMeta {
    private Component displayName;
    private List<Component> lore = new ArrayList<>();
    private Integer customModelData;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public Component displayName() { return displayName; }

    public void displayName(Component name) { this.displayName = name; }

    /**
     * Gives the live list, empty when none is set, where Paper gives null for no lore.
     */
    public List<Component> lore() { return lore; }

    public void lore(List<? extends Component> lore) { this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore); }

    public Integer getCustomModelData() { return customModelData; }

    public void setCustomModelData(Integer data) { this.customModelData = data; }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && level > enchantment.getMaxLevel()) return false;
        return !Integer.valueOf(level).equals(enchants.put(enchantment, level));
    }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
}

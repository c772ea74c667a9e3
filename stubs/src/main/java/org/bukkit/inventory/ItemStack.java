// Stand-in for the Paper API (not the real server): a stack of one material with its meta and data
// components.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private final ItemMeta meta = new ItemMeta();
    private final Map<DataComponentType<?>, Object> data = new HashMap<>();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(Material type) { this(type, 1); }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /**
     * This returns the stack's own meta, so edits apply at once, whereas Paper returns a copy that
     * takes effect only through setItemMeta.
     */
    public ItemMeta getItemMeta() { return meta; }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        consumer.accept(meta);
        return true;
    }

    public <T> void setData(DataComponentType<T> type, T value) { data.put(type, value); }
}

// Stand-in for the Paper API (not the real server): a titled grid of item slots and who views it.
package org.bukkit.inventory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public class Inventory {
    private final Component title;
    private final ItemStack[] contents;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    public Inventory(int size, Component title) {
        // Sizes above 54, such as 63, pass this check here, whereas Paper rejects them.
        if (size <= 0 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public Component title() { return title; }

    public int getSize() { return contents.length; }

    public ItemStack getItem(int slot) { return contents[slot]; }

    public void setItem(int slot, ItemStack item) { contents[slot] = item; }

    public List<HumanEntity> getViewers() { return viewers; }
}

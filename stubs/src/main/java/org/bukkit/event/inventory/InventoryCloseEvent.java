// Stand-in for the Paper API (not the real server): a player closed an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {
    private final InventoryView view;

    public InventoryCloseEvent(InventoryView view) { this.view = view; }

    public Inventory getInventory() { return view.getTopInventory(); }

    public HumanEntity getPlayer() { return view.getPlayer(); }
}

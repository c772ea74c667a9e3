// Stand-in for the Paper API (not the real server): a player dragged items across their open inventory.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view) { this.view = view; }

    public Inventory getInventory() { return view.getTopInventory(); }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}

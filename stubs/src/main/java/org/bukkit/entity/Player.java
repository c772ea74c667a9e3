// Stand-in for the Paper API (not the real server): a connected player. What it is sent prints as
// "[name] plain text"; an op holds every permission, anyone else none.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.net.InetSocketAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class Player implements HumanEntity, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final InventoryView own;
    private final EntityScheduler scheduler;
    private volatile InventoryView view;
    private volatile boolean online = true;
    private volatile boolean op;

    public Player(Server server, String name, UUID uuid, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.own = new InventoryView(this, new Inventory(36, Component.text(name)));
        this.view = own;
        this.scheduler = new EntityScheduler(server, this);
    }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    public InetSocketAddress getAddress() { return address; }

    /**
     * This is always 0 here, whereas Paper reports the connection's measured ping.
     */
    public int getPing() { return 0; }

    public void setOp(boolean op) { this.op = op; }

    /**
     * The permission argument is ignored here, whereas on Paper a permission whose default is true
     * is held by non-ops too.
     */
    @Override public boolean hasPermission(String permission) { return op; }

    @Override public void sendMessage(Component message) {
        server.out().println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /**
     * The reason is ignored and no PlayerKickEvent fires here, whereas Paper fires it before the
     * player leaves.
     */
    public void kick(Component reason) { server.quit(this); }

    /** Sends the command tree to the client; the stand-in has no client, so nothing is sent. */
    public void updateCommands() {}

    public EntityScheduler getScheduler() { return scheduler; }

    @Override public InventoryView getOpenInventory() { return view; }

    /**
     * No InventoryOpenEvent fires here, so no listener can cancel the opening as it can on Paper.
     */
    @Override public InventoryView openInventory(Inventory inventory) {
        if (view != own) closeInventory();
        view = new InventoryView(this, inventory);
        inventory.getViewers().add(this);
        return view;
    }

    @Override public void closeInventory() {
        InventoryView closing = view;
        if (closing == own) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        closing.getTopInventory().getViewers().remove(this);
        view = own;
    }
}

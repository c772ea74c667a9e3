// Stand-in for the Paper API (not the real server): static entry points to the running server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * Replaces any server already set, whereas Paper's Bukkit.setServer throws
     * UnsupportedOperationException once a server is set.
     */
    public static void setServer(Server running) { server = running; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }

    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }

    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }

    public static CommandMap getCommandMap() { return server.getCommandMap(); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }

    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }

    public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }

    public static PlayerProfile createProfile(UUID id) { return server.createProfile(id); }
}

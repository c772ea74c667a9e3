// Stand-in for the Paper server (not the real server): holds the plugins, commands, players, recipes
// and schedulers, and does for a plugin what the server does when players join, chat, type commands
// and leave. What it prints goes to one stream: log lines with the plugin's name, and what a player is
// sent as "[name] text".
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.ServerScheduler;

public final class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final CommandMap commandMap = new CommandMap();
    private final ServerScheduler scheduler = new ServerScheduler();
    private final ConsoleCommandSender console;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new ConcurrentHashMap<>();
    private final World world = new World("world");

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new ConsoleCommandSender(out);
    }

    public PrintStream out() { return out; }

    // -- the API the plugin calls -------------------------------------------------------------

    public PluginManager getPluginManager() { return pluginManager; }

    public ServerScheduler getScheduler() { return scheduler; }

    public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }

    public RegionScheduler getRegionScheduler() { return scheduler; }

    public AsyncScheduler getAsyncScheduler() { return scheduler; }

    public CommandMap getCommandMap() { return commandMap; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public boolean isPrimaryThread() { return scheduler.isMainThread(); }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    public Player getPlayer(UUID uuid) { return players.get(uuid); }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    /**
     * The owner is dropped and the size is not checked here, whereas Bukkit keeps the owner as the
     * inventory's holder and needs a multiple of 9 up to 54.
     */
    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inventory(size, title); }

    public boolean addRecipe(Recipe recipe) {
        // Only crafting recipes work here; any other Recipe throws ClassCastException, though
        // Bukkit's addRecipe takes them.
        return recipes.putIfAbsent(((CraftingRecipe) recipe).getKey(), recipe) == null;
    }

    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    public Map<NamespacedKey, Recipe> getRecipes() { return recipes; }

    public PlayerProfile createProfile(UUID id) { return new PlayerProfile(id); }

    // -- what the server does for the plugin ---------------------------------------------------

    /** A logger that prints "LEVEL [name] message" and any stack trace. */
    public Logger pluginLogger(String name) {
        Logger logger = Logger.getLogger("stand-in." + name + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                StringWriter text = new StringWriter();
                text.append(record.getLevel().getName()).append(" [").append(name).append("] ").append(record.getMessage());
                if (record.getThrown() != null) {
                    text.append(System.lineSeparator());
                    record.getThrown().printStackTrace(new PrintWriter(text));
                }
                out.println(text.toString().stripTrailing());
            }

            @Override public void flush() { out.flush(); }

            @Override public void close() {}
        });
        return logger;
    }

    /** Names a plugin, gives it its data folder under plugins/, and enables it on the main thread. */
    public void enable(JavaPlugin plugin, String name) throws Exception {
        plugin.init(this, name, new File(folder, "plugins/" + name));
        scheduler.runAndWait(() -> pluginManager.enablePlugin(plugin));
    }

    /** Disables every plugin on the main thread, then stops the schedulers. */
    public void shutdown() throws Exception {
        scheduler.runAndWait(() -> {
            for (Plugin plugin : pluginManager.getPlugins()) pluginManager.disablePlugin(plugin);
        });
        scheduler.shutdown();
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        return commandMap.dispatch(sender, line);
    }

    /** A player connects from [address] (an IPv4 or IPv6 literal): the join event. */
    public Player join(String name, String address) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player existing = players.get(uuid);
        if (existing != null) return existing;
        Player player = new Player(this, name, uuid, new InetSocketAddress(address, 50000 + players.size()));
        players.put(uuid, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player leaves: their inventory closes while they are still online, then the quit event. */
    public void quit(Player player) {
        if (!players.containsKey(player.getUniqueId())) return;
        player.closeInventory();
        // The player leaves the online list before the quit event, whereas on Paper
        // getOnlinePlayers still lists them during it.
        players.remove(player.getUniqueId());
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    /** A player types a command line: the command event, then dispatch unless it was cancelled. */
    public void playerCommand(Player player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) dispatchCommand(player, event.getMessage().substring(1));
    }

    /** A player chats: the async chat event, off the main thread, then the message to everyone. */
    public void chat(Player player, String message) throws Exception {
        List<Player> audience = new ArrayList<>(players.values());
        Thread thread = new Thread(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                for (Player p : audience) p.sendMessage(Component.text("<" + player.getName() + "> " + message));
            }
        }, "Async Chat Thread");
        thread.start();
        thread.join();
    }
}

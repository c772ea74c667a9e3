// Stand-in for the Paper server's console (not the real server): loads plugin jars from their plugin.yml,
// enables them, and runs console lines that play the part of the console and of players, until "stop" or
// the end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.jar.JarFile;
import me.clip.placeholderapi.PlaceholderAPI;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each console line runs through line(), which sends most verbs to the main thread and waits for
 * them.
 */
public final class Host {
    private static final String USAGE =
            "java -jar lattice-stubs-host.jar [--folder <server folder>] [--with PlaceholderAPI|LuckPerms]... <plugin jar>...";

    private final Server server;

    public Host(Server server) {
        this.server = server;
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File("server");
        List<String> with = new ArrayList<>();
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--folder") && i + 1 < args.length) folder = new File(args[++i]);
            else if (args[i].equals("--with") && i + 1 < args.length) with.add(args[++i]);
            else if (args[i].endsWith(".jar")) jars.add(new File(args[i]));
            else throw new IllegalArgumentException("Usage: " + USAGE);
        }
        LicenseServer licenses = null;
        if (System.getProperty("lattice.license.url") == null) {
            licenses = new LicenseServer();
            System.setProperty("lattice.license.url", licenses.url());
        }
        Host host = new Host(new Server(folder, System.out));
        for (String name : with) host.with(name);
        // Plugins are enabled in the order given, with none of the depend or softdepend ordering
        // that Paper applies.
        for (File jar : jars) host.load(jar);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.line(line)) {}
        host.server.shutdown();
        if (licenses != null) licenses.close();
    }

    /**
     * Installs PlaceholderAPI (an enabled plugin of that name, read by the "papi" line) or LuckPerms
     * (a plugin that sets the LuckPerms API and registers its "lp" command while enabled).
     */
    public void with(String name) throws Exception {
        if (name.equals("PlaceholderAPI")) server.enable(new JavaPlugin() {}, name);
        else if (name.equals("LuckPerms")) server.enable(new JavaPlugin() {
            @Override public void onEnable() {
                LuckPerms luckPerms = new LuckPerms();
                LuckPermsProvider.set(luckPerms);
                getServer().getCommandMap().register("luckperms", luckPerms.command());
            }

            @Override public void onDisable() { LuckPermsProvider.set(null); }
        }, name);
        else throw new IllegalArgumentException("Usage: " + USAGE);
    }

    /** Reads the jar's plugin.yml, loads its main class in a class loader of its own and enables it. */
    public void load(File jar) throws Exception {
        String name = null;
        String main = null;
        try (JarFile file = new JarFile(jar)) {
            var entry = file.getJarEntry("plugin.yml");
            if (entry == null) throw new IllegalArgumentException(jar + " has no plugin.yml");
            String yaml = new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            // Only unindented name and main keys are read, unlike Paper, which parses the whole
            // YAML and also requires a version.
            for (String row : yaml.split("\\R")) {
                String[] pair = row.split(":", 2);
                if (pair.length < 2) continue;
                String value = pair[1].trim().replaceAll("^['\"]|['\"]$", "");
                if (pair[0].equals("name")) name = value;
                if (pair[0].equals("main")) main = value;
            }
        }
        if (name == null || main == null) throw new IllegalArgumentException(jar + ": plugin.yml needs a name and a main");
        URLClassLoader loader = new URLClassLoader(name, new URL[] {jar.toURI().toURL()}, Host.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
        server.enable(plugin, name);
    }

    /** Runs one console line; false once it was "stop". */
    public boolean line(String typed) throws Exception {
        String line = typed.trim();
        // Split from the untrimmed line, so "tab" keeps a trailing space that starts a new word.
        String[] words = typed.stripLeading().split("\\s+", 3);
        String verb = words[0];
        if (verb.isEmpty()) return true;
        if (verb.equals("stop")) return false;
        try {
            if (verb.equals("wait")) Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            else if (verb.equals("chat")) server.chat(player(words[1]), words[2]);
            else server.getScheduler().runAndWait(() -> run(verb, words, line));
        } catch (RuntimeException | ExecutionException e) {
            server.out().println("Could not run \"" + line + "\": " + (e instanceof ExecutionException ? e.getCause() : e));
        }
        return true;
    }

    private void run(String verb, String[] words, String line) {
        switch (verb) {
            case "join" -> server.join(words[1], words.length > 2 ? words[2].trim() : "127.0.0.1");
            case "quit" -> server.quit(player(words[1]));
            case "tab" -> server.out().println(String.join(" ", server.getCommandMap().tabComplete(player(words[1]), words[2])));
            case "as" -> server.playerCommand(player(words[1]), words[2]);
            case "op", "deop" -> {
                player(words[1]).setOp(verb.equals("op"));
                server.out().println("Made " + words[1] + (verb.equals("op") ? " a server operator" : " no longer a server operator"));
            }
            case "click" -> {
                Player player = player(words[1]);
                String[] rest = words[2].split("\\s+");
                ClickType click = rest.length > 1 ? ClickType.valueOf(rest[1].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                // Only fires the event; no item moves afterwards, unlike Paper, which carries out
                // a click whose event is not cancelled.
                server.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(rest[0]), click));
            }
            case "close" -> player(words[1]).closeInventory();
            case "inv" -> inventory(player(words[1]).getOpenInventory().getTopInventory());
            case "recipes" -> server.getRecipes().values().forEach(recipe -> {
                ItemStack result = recipe.getResult();
                server.out().println(((CraftingRecipe) recipe).getKey() + " -> " + result.getType() + " x" + result.getAmount());
            });
            case "papi" -> {
                if (!server.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                    server.out().println("PlaceholderAPI is not installed; start the host with --with PlaceholderAPI");
                } else server.out().println(PlaceholderAPI.setPlaceholders(player(words[1]), words[2]));
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void inventory(Inventory inventory) {
        server.out().println(plain(inventory.title()) + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            StringBuilder text = new StringBuilder("  " + slot + ": " + item.getType() + " x" + item.getAmount());
            Component name = item.getItemMeta().displayName();
            if (name != null) text.append(" \"").append(plain(name)).append('"');
            for (Component lore : item.getItemMeta().lore()) text.append(" | ").append(plain(lore));
            server.out().println(text);
        }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}

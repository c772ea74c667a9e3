// Stand-in for the Paper API (not the real server): a plugin's main class. The server calls init()
// with its name and data folder before onEnable, as Paper's plugin loader does.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = server.pluginLogger(name);
    }

    @Override public final String getName() { return name; }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public final Server getServer() { return server; }

    @Override public final Logger getLogger() { return logger; }

    @Override public final boolean isEnabled() { return enabled; }

    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override public void onEnable() {}

    @Override public void onDisable() {}
}

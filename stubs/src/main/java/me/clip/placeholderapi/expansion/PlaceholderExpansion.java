// Stand-in for PlaceholderAPI (not the real plugin): an expansion answering %identifier_params%.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Registers this expansion; false when its identifier is taken. */
    public boolean register() { return PlaceholderAPI.register(this); }

    public boolean unregister() { return PlaceholderAPI.unregister(this); }
}

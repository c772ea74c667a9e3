// Stand-in for the Paper API (not the real server): a command the command map dispatches to.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;
    private String permission;
    private CommandMap registeredWith;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * This always returns an empty list here, whereas Paper's default suggests online player names
     * that match the last argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public String getUsage() { return usageMessage; }

    public List<String> getAliases() { return aliases; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public boolean register(CommandMap map) {
        if (registeredWith != null && registeredWith != map) return false;
        registeredWith = map;
        return true;
    }

    /** Forgets the map this command was registered with; the caller clears its labels. */
    public boolean unregister(CommandMap map) {
        // This fails when no map is set, such as for a command never registered, whereas Paper's
        // unregister returns true then.
        if (registeredWith != map) return false;
        registeredWith = null;
        return true;
    }

    public boolean isRegistered() { return registeredWith != null; }
}

// Stand-in for the Paper API (not the real server): the server's commands by label, with the
// "prefix:label" form of each, and the dispatch of a typed line.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;

public final class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    /** Registers under "prefix:label" always, and under the plain label when no one holds it yet. */
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase().trim();
        boolean plain = claim(command.getName(), prefix, command, false);
        for (String alias : command.getAliases()) claim(alias, prefix, command, true);
        command.register(this);
        return plain;
    }

    private boolean claim(String label, String prefix, Command command, boolean alias) {
        label = label.toLowerCase().trim();
        known.put(prefix + ":" + label, command);
        if (known.containsKey(label) && (alias || known.get(label).isRegistered())) return false;
        known.put(label, command);
        return true;
    }

    public Map<String, Command> getKnownCommands() { return known; }

    public Command getCommand(String label) { return known.get(label.toLowerCase()); }

    /** Runs a command line (without the slash); false when no command has that label. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = getCommand(words[0]);
        return command == null ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}

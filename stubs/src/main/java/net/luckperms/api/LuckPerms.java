// Stand-in for the LuckPerms API (not the real plugin): users' primary groups and groups' weight,
// prefix and suffix, as its console command "lp" sets them. A user's prefix and suffix are those of
// their primary group; a group is made when a line first names it.
package net.luckperms.api;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LuckPerms {
    private static final String USAGE = "lp user <name> parent set <group> | lp group <group> setweight <n>"
            + " | lp group <group> meta setprefix|setsuffix <text>";

    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final UserManager userManager = new UserManager();
    private final GroupManager groupManager = new GroupManager();

    public UserManager getUserManager() { return userManager; }

    public GroupManager getGroupManager() { return groupManager; }

    /** The "lp" command, with the lines above. */
    public Command command() {
        return new Command("lp", "Sets users' groups and groups' weight, prefix and suffix", USAGE, List.of()) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                sender.sendMessage(Component.text(lp(args)));
                return true;
            }
        };
    }

    private String lp(String[] args) {
        if (args.length == 5 && args[0].equals("user") && args[2].equals("parent") && args[3].equals("set")) {
            Player player = Bukkit.getServer().getPlayerExact(args[1]);
            if (player == null) return args[1] + " is not online";
            users.put(player.getUniqueId(), new User(group(args[4]).name));
            return args[1] + "'s primary group is now " + args[4];
        }
        if (args.length == 4 && args[0].equals("group") && args[2].equals("setweight")) {
            group(args[1]).weight = Integer.parseInt(args[3]);
            return "Set the weight of " + args[1] + " to " + args[3];
        }
        if (args.length >= 5 && args[0].equals("group") && args[2].equals("meta") && args[3].matches("setprefix|setsuffix")) {
            String text = String.join(" ", List.of(args).subList(4, args.length));
            if (args[3].equals("setprefix")) group(args[1]).prefix = text;
            else group(args[1]).suffix = text;
            return "Set the " + args[3].substring(3) + " of " + args[1] + " to " + text;
        }
        return "Usage: " + USAGE;
    }

    private Group group(String name) {
        return groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), Group::new);
    }

    public final class UserManager {
        /**
         * In this stub, getUser returns null for any player no lp line has put in a group, even
         * one online. Real LuckPerms loads each user as they join, so an online player's user is
         * found.
         */
        public User getUser(UUID uuid) { return users.get(uuid); }
    }

    public final class GroupManager {
        public Group getGroup(String name) { return groups.get(name.toLowerCase(Locale.ROOT)); }
    }

    public final class User {
        private final String primaryGroup;

        User(String primaryGroup) { this.primaryGroup = primaryGroup; }

        public String getPrimaryGroup() { return primaryGroup; }

        /**
         * In this stub, the meta data is just the primary group, so prefix and suffix come only
         * from that group. In LuckPerms they are resolved by priority over the user's own nodes
         * and every inherited group.
         */
        public CachedData getCachedData() { return new CachedData(groups.get(primaryGroup)); }
    }

    /** A user's cached data, whose meta data is their primary group's. */
    public static final class CachedData {
        private final Group group;

        CachedData(Group group) { this.group = group; }

        public Group getMetaData() { return group; }
    }

    public static final class Group {
        private final String name;
        private volatile Integer weight;
        private volatile String prefix;
        private volatile String suffix;

        Group(String name) { this.name = name; }

        public OptionalInt getWeight() { return weight == null ? OptionalInt.empty() : OptionalInt.of(weight); }

        public String getPrefix() { return prefix; }

        public String getSuffix() { return suffix; }
    }
}

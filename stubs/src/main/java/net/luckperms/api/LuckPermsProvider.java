// Stand-in for the LuckPerms API (not the real plugin): hands out the LuckPerms instance that the
// stand-in LuckPerms plugin (started by the host's "--with LuckPerms") sets while it is enabled.
package net.luckperms.api;

public final class LuckPermsProvider {
    private static volatile LuckPerms instance;

    private LuckPermsProvider() {}

    public static LuckPerms get() {
        LuckPerms luckPerms = instance;
        if (luckPerms == null) throw new IllegalStateException("LuckPerms is not loaded");
        return luckPerms;
    }

    public static void set(LuckPerms luckPerms) { instance = luckPerms; }
}

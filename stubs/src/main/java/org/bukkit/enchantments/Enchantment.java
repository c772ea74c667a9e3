// Stand-in for the Paper API (not the real server): an enchantment by key, with its highest level.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);

    private final String key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() { return maxLevel; }

    @Override public String toString() { return "minecraft:" + key; }
}

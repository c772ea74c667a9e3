// Stand-in for the Paper API (not the real server): a crafting-table recipe under a key.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public abstract class CraftingRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;

    protected CraftingRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result;
    }

    public NamespacedKey getKey() { return key; }

    @Override public ItemStack getResult() { return result; }
}

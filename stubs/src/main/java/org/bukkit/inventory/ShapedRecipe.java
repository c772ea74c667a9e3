// Stand-in for the Paper API (not the real server): a recipe of up to three rows of key characters.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe extends CraftingRecipe {
    private List<String> rows = List.of();

    public ShapedRecipe(NamespacedKey key, ItemStack result) { super(key, result); }

    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows, not " + shape.length);
        for (String row : shape) {
            if (row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, not " + row.length());
        }
        this.rows = List.of(shape);
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        // The ingredient is checked against the shape but not stored, whereas Paper records it in
        // the recipe.
        if (rows.stream().noneMatch(row -> row.indexOf(key) >= 0)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        return this;
    }
}

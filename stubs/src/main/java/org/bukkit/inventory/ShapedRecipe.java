// Stand-in for the Paper API (not the real server): a recipe of up to three rows of key characters.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe extends CraftingRecipe {
    private List<String> rows = List.of();
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();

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
        if (rows.stream().noneMatch(row -> row.indexOf(key) >= 0)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() { return rows.toArray(new String[0]); }

    public Map<Character, Material> getIngredientMap() { return ingredients; }
}

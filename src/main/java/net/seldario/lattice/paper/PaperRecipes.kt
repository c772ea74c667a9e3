/*
 * Turns a Recipe into a Bukkit shaped or shapeless crafting recipe under the lattice namespace,
 * registers it, and returns a handle whose close removes it again. Ingredient names are resolved
 * to materials while the recipe is built, so an unknown name fails before anything is registered.
 */
package net.seldario.lattice.paper

import net.seldario.lattice.api.recipe.Recipe
import net.seldario.lattice.api.recipe.Recipes
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.inventory.CraftingRecipe
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.ShapedRecipe
import org.bukkit.inventory.ShapelessRecipe

/** Paper's [Recipes] service, registering through the Bukkit recipe registry. */
class PaperRecipes : Recipes {

    override val isSupported = true

    override fun add(recipe: Recipe, result: () -> Any): AutoCloseable {
        // The result factory is called once per add, and anything but an ItemStack fails here.
        val item = (result() as? ItemStack) ?: error("Recipe ${recipe.id}: the result must be an ItemStack on Paper")
        item.amount = recipe.amount
        val key = NamespacedKey("lattice", recipe.id)

        val bukkit: CraftingRecipe = if (recipe.shapeless) {
            ShapelessRecipe(key, item).apply {
                recipe.ingredients.forEach { addIngredient(material(recipe, it)) }
            }
        } else {
            ShapedRecipe(key, item).shape(*recipe.shape.toTypedArray()).apply {
                recipe.keys.forEach { (c, name) -> setIngredient(c, material(recipe, name)) }
            }
        }
        // A second add with the same id makes addRecipe return false, so this throws while the
        // first recipe stays registered.
        check(Bukkit.addRecipe(bukkit)) { "A recipe lattice:${recipe.id} is already registered" }
        return AutoCloseable { Bukkit.removeRecipe(key) }
    }

    /** Resolves a material name, failing on one that is not an item. */
    private fun material(recipe: Recipe, name: String): Material =
        Material.matchMaterial(name) ?: error("Recipe ${recipe.id}: '$name' is not an item")
}

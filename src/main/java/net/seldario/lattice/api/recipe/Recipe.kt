package net.seldario.lattice.api.recipe

/**
 * A crafting recipe, shaped if [shape] is set and shapeless otherwise.
 *
 * A shaped recipe's [keys] map each shape character to a material; the shape must
 * have at least one and the keys must cover every one it uses.
 *
 * @property shape the shape's rows as up to three strings of one to three key
 *   characters and spaces; empty marks the recipe shapeless.
 * @property ingredients the materials that make the result, for a shapeless recipe.
 */
data class Recipe(
    val id: String,
    val name: String,
    val result: String,
    val amount: Int = 1,
    val shape: List<String> = emptyList(),
    val keys: Map<Char, String> = emptyMap(),
    val ingredients: List<String> = emptyList(),
    val description: String = "",
    val color: Int? = null,
) {
    /**
     * True exactly when shape is empty, so an ingredient list alone never makes a recipe shaped.
     */
    val shapeless get() = shape.isEmpty()

    init {
        // Ids are lowercase only, so "Iron_Plate" fails while "iron_plate.v2" passes.
        require(Regex("[a-z0-9_.-]+").matches(id)) {
            "Recipe id '$id' must be lowercase letters, digits, _ . or -"
        }
        require(amount in 1..64) { "Recipe $id: amount must be 1 to 64, is $amount" }

        // A recipe is a shape or a list, never both and never neither.
        require(shape.isNotEmpty() xor ingredients.isNotEmpty()) {
            "Recipe $id: give either a shape with keys or ingredients, not both or neither"
        }

        if (shape.isNotEmpty()) {
            require(shape.size <= 3 && shape.all { it.length in 1..3 }) {
                "Recipe $id: a shape is up to three rows of up to three characters"
            }
            // Spaces mark empty slots and need no key; rows "A A" and " B " give used {A, B}.
            val used = shape.joinToString("").toSet() - ' '
            require(used.isNotEmpty()) { "Recipe $id: the shape has no ingredients" }
            // Extra keys not in the shape are allowed; only shape characters without a key fail.
            val missing = used.filter { it !in keys }
            require(missing.isEmpty()) { "Recipe $id: $missing in the shape have no key" }
        } else {
            // Nine is one ingredient per slot of a three by three grid.
            require(ingredients.size <= 9) {
                "Recipe $id: at most nine ingredients, has ${ingredients.size}"
            }
        }
    }
}

package net.seldario.lattice.api.recipe

/**
 * Crafting recipes.
 */
interface Recipes {
    /**
     * Recipes are only added when this is true.
     */
    val isSupported: Boolean

    /**
     * Adds [recipe], with [result] supplying its result, and returns a handle to close.
     */
    fun add(recipe: Recipe, result: () -> Any): AutoCloseable
}

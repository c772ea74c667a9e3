package net.seldario.lattice.api.host

import net.seldario.lattice.api.menu.MenuService
import net.seldario.lattice.api.permission.Permissions
import net.seldario.lattice.api.player.Players
import net.seldario.lattice.api.proxy.ProxyServers
import net.seldario.lattice.api.recipe.Recipe
import net.seldario.lattice.api.recipe.Recipes

/**
 * Host-native services for this node.
 */
public interface HostServices {

    /** Identifier of the host platform. */
    public val platformId: String

    /** Host-native events. */
    public val events: HostEvents

    /** Player lookups on this node. */
    public val players: Players

    /** Permission checks against this node's host. */
    public val permissions: Permissions

    /** Menu (inventory-like) capabilities. */
    public val menus: MenuService

    /** Proxy server helpers. */
    public val proxyServers: ProxyServers

    /** Recipe provider. The default reports no support and its add throws. */
    public val recipes: Recipes
        get() = object : Recipes {
            // Callers should check this before calling add, because add on this default throws
            // instead of returning a handle.
            override val isSupported: Boolean = false
            // The getter builds a new object on every read, so two reads of recipes are never the
            // same instance unless an implementation overrides the property.
            override fun add(recipe: Recipe, result: () -> Any): AutoCloseable =
                throw IllegalStateException(
                    "This node runs on '$platformId', which has no crafting. A module with " +
                        "recipes needs platforms: [paper, folia].",
                )
        }
}

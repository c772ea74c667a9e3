/*
 * Assembles the Paper implementations behind `HostServices`, creating each one once at
 * construction. The shared plugin and logger go to the events service, the logger goes to
 * permissions, and `nodeId` goes to players. The menu service is built on that same players
 * instance.
 */
package net.seldario.lattice.paper

import java.util.UUID
import net.seldario.lattice.api.host.HostEvents
import net.seldario.lattice.api.host.HostServices
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.menu.MenuService
import net.seldario.lattice.api.permission.Permissions
import net.seldario.lattice.api.player.Players
import net.seldario.lattice.api.proxy.BackendServer
import net.seldario.lattice.api.proxy.ProxyServers
import net.seldario.lattice.api.recipe.Recipes
import org.bukkit.plugin.Plugin

/**
 * The Paper host services, built around the plugin Lattice itself is running in.
 *
 * [proxyServers] is not supported on a game server; every call on it fails.
 */
class PaperHostServices(
    plugin: Plugin,
    nodeId: String,
    logger: LatticeLogger,
    override val platformId: String,
) : HostServices {
    override val events: HostEvents = PaperHostEvents(plugin, logger)

    override val players: Players = PaperPlayers(nodeId)

    override val permissions: Permissions = PaperPermissions(logger)

    /**
     * `players` must stay declared above this line, because property initializers run in order and
     * `menus` reads it here.
     */
    override val menus: MenuService = PaperMenus(plugin, players)

    override val recipes: Recipes = PaperRecipes()

    override val proxyServers: ProxyServers =
        object : ProxyServers {
            // Callers can test `isSupported` first, since every other member throws
            // IllegalStateException through `error`.
            override val isSupported: Boolean = false

            override fun servers(): List<BackendServer> = unsupported()

            override fun server(name: String): BackendServer = unsupported()

            override fun connect(
                uuid: UUID,
                serverName: String,
            ): Boolean = unsupported()

            // Returning `Nothing` lets one helper satisfy each member's declared return type.
            private fun unsupported(): Nothing =
                error("A game server has no backends of its own - move this to a module that declares platforms: [velocity].")
        }
}

package net.seldario.lattice.core.host

import java.util.UUID
import kotlin.reflect.KClass
import net.seldario.lattice.api.host.HostEvents
import net.seldario.lattice.api.host.HostServices
import net.seldario.lattice.api.menu.Menu
import net.seldario.lattice.api.menu.MenuService
import net.seldario.lattice.api.menu.OpenMenu
import net.seldario.lattice.api.permission.Permissions
import net.seldario.lattice.api.player.PlayerRef
import net.seldario.lattice.api.player.Players
import net.seldario.lattice.api.proxy.BackendServer
import net.seldario.lattice.api.proxy.ProxyServers

/**
 * The host services a node gets when it runs no game server - the core tier on its own, and a proxy.
 *
 * The loader still has to hand every module a [HostServices], so it cannot leave this null. What it
 * can do is make a module that reaches for a player through here fail where the mistake is, instead
 * of resolving a player list that has never been filled and simply finding nobody.
 *
 * A module that genuinely wants to run anywhere checks its platform and degrades.
 */
internal class NoHostServices(override val platformId: String) : HostServices {

    /**
     * Any subscription to host events fails at once, so a module finds out when it registers, not
     * later when an event never arrives.
     */
    override val events: HostEvents = object : HostEvents {
        override fun <T : Any> listen(
            type: KClass<T>,
            priority: Int,
            ignoreCancelled: Boolean,
            handler: (T) -> Unit,
        ): AutoCloseable = unsupported("listen for ${type.simpleName}")
    }

    /**
     * Listing and lookup throw, but count stays readable at 0 so that code which only shows a
     * number keeps working.
     */
    override val players: Players = object : Players {
        override fun online(): Collection<PlayerRef> = unsupported("list players")
        override fun find(uuid: UUID): PlayerRef? = unsupported("look a player up")
        override fun find(name: String): PlayerRef? = unsupported("look a player up")
        // No players can be online on a node without a game server, so zero is the true answer and
        // not a failure.
        override val count: Int get() = 0
    }

    override val permissions: Permissions = object : Permissions {
        // The provider name reads as "none" without throwing, so a module can ask whether
        // permissions exist before it calls anything else here.
        override val provider: String = "none"
        // These return Nothing, so every call ends in the exception and the declared return type
        // is never produced.
        override fun rank(uuid: UUID): Nothing = unsupported("read a rank")
        override fun prefix(uuid: UUID): Nothing = unsupported("read a prefix")
        override fun suffix(uuid: UUID): Nothing = unsupported("read a suffix")
        override fun weight(uuid: UUID): Nothing = unsupported("read a weight")
        override fun has(uuid: UUID, permission: String): Nothing = unsupported("check a permission")
        override fun set(uuid: UUID, permission: String, value: Boolean): Nothing =
            unsupported("set a permission")
    }

    override val menus: MenuService = object : MenuService {
        // Rather than throwing: `isSupported` exists for exactly this caller, to ask before it opens
        // something rather than catching the fact afterwards.
        override val isSupported: Boolean = false
        override fun open(player: PlayerRef, menu: Menu): OpenMenu = unsupported("open a menu")
    }

    override val proxyServers: ProxyServers = object : ProxyServers {
        // As with menus, isSupported is the question to ask first. Every other member of this
        // service throws.
        override val isSupported: Boolean = false
        override fun servers(): List<BackendServer> = unsupported("list backend servers")

        override fun server(name: String): BackendServer? =
            unsupported("look up a backend server")

        override fun connect(uuid: UUID, serverName: String): Boolean =
            unsupported("connect a player to a backend server")
    }

    // Fails loudly, naming the platform and telling the module how to declare what it needs.
    private fun unsupported(action: String): Nothing = throw IllegalStateException(
        "This node runs on '$platformId' and cannot $action. A module that needs a game server " +
            "should say so in its descriptor: platforms: [paper, folia].",
    )
}

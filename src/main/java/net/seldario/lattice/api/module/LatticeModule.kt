package net.seldario.lattice.api.module

import java.nio.file.Path
import kotlin.reflect.KClass
import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.config.ConfigRef
import net.seldario.lattice.api.host.HostServices
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.menu.MenuService
import net.seldario.lattice.api.mesh.Mesh
import net.seldario.lattice.api.node.LatticeNode
import net.seldario.lattice.api.node.Scheduler
import net.seldario.lattice.api.permission.Permissions
import net.seldario.lattice.api.placeholder.Placeholder
import net.seldario.lattice.api.player.Players
import net.seldario.lattice.api.recipe.Recipes
import net.seldario.lattice.api.service.ServiceHandle
import net.seldario.lattice.api.service.ServiceRegistration
import net.seldario.lattice.api.text.Messages
import net.seldario.lattice.api.text.Theme
import net.seldario.lattice.api.web.HostedPages

/**
 * The entry point for a Lattice module. Extend this class and give your entry point a
 * constructor with no parameters; the kernel constructs it.
 *
 * Properties are non-nullable and available from the moment the class is constructed: the
 * kernel passes in the ambient [ModuleContext] through [ModuleBootstrap]. Constructing a
 * module directly, outside the kernel, throws.
 *
 * ```
 * class ExampleModule : LatticeModule() {
 *     private val configService = service<ConfigService>()
 *
 *     override fun enable() {
 *     }
 *
 *     override fun disable() {
 *     }
 * }
 * ```
 */
public abstract class LatticeModule {

    /** The context the kernel handed this module at construction. */
    public val context: ModuleContext = ModuleBootstrap.current()
        ?: error("A LatticeModule must be constructed by the kernel, not directly.")

    /** This module's declared identity. */
    public val descriptor: ModuleDescriptor get() = context.descriptor

    /** A logger scoped to this module. */
    public val logger: LatticeLogger get() = context.logger

    /** This module's own data folder. */
    public val dataFolder: Path get() = context.dataFolder

    /** The node this module runs on. */
    public val node: LatticeNode get() = context.node

    /** The node's mesh. */
    public val mesh: Mesh get() = context.node.mesh

    /** The node's scheduler. */
    public val scheduler: Scheduler get() = context.scheduler

    /** Brings the module up. */
    public abstract fun enable()

    /** Brings the module down. Defaults to nothing. */
    public open fun disable() {}

    /** Registers [instance] under [type], or under [T] for the reified form. */
    public fun <T : Any> expose(type: KClass<T>, instance: T): ServiceRegistration =
        context.expose(type, instance)

    /** Resolves the service registered under [type]. */
    public fun <T : Any> service(type: KClass<T>): ServiceHandle<T> =
        context.service(type)

    /** Takes ownership of the configuration declared for [type]. */
    public fun <T : Any> config(type: KClass<T>): ConfigRef<T> = context.config(type)

    /** Registers [command]. Returns the registration. */
    public fun command(command: Command): AutoCloseable = context.command(command)

    /** The host's platform services. */
    public val host: HostServices get() = context.node.host

    /**
     * The host's player lookup.
     */
    public val players: Players get() = host.players

    /** The host's permission checking. */
    public val permissions: Permissions get() = host.permissions

    /** GUI menus of this module. */
    public val menus: MenuService get() = context.menus

    /** Crafting recipes of this module. See [Recipes]. */
    public val recipes: Recipes get() = context.recipes

    /** The node's shared theme. */
    public val theme: Theme get() = context.node.theme

    /**
     * The web pages this module serves.
     */
    public val pages: HostedPages get() = context.pages

    /** Text attributed to this module. See [Messages]. */
    public fun messages(vararg defaults: Pair<String, Any?>): Messages =
        context.messages(defaults.toMap())

    /**
     * Builds a [Placeholder] under [identifier] with [build] and registers it; the returned
     * registration is closed to remove it.
     */
    public fun placeholder(identifier: String, build: Placeholder.() -> Unit): AutoCloseable =
        context.placeholder(Placeholder(identifier).apply(build))
}

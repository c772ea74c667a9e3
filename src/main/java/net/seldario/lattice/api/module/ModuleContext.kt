package net.seldario.lattice.api.module

import java.nio.file.Path
import kotlin.reflect.KClass
import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.config.ConfigRef
import net.seldario.lattice.api.data.DataCollection
import net.seldario.lattice.api.event.EventBus
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.menu.MenuService
import net.seldario.lattice.api.mesh.Peer
import net.seldario.lattice.api.node.LatticeNode
import net.seldario.lattice.api.node.Scheduler
import net.seldario.lattice.api.placeholder.Placeholder
import net.seldario.lattice.api.recipe.Recipes
import net.seldario.lattice.api.service.ServiceHandle
import net.seldario.lattice.api.service.ServiceRegistration
import net.seldario.lattice.api.text.Messages
import net.seldario.lattice.api.web.HostedPages

/**
 * Everything the kernel hands a module: its identity, a logger, its data folder, its node,
 * the node's scheduler, and registrations tied to the context's lifetime.
 *
 * [close] releases everything registered through [owning]:
 *
 * ```
 * override fun enable() {
 *     val websocket = context.owning(Websocket.connect(endpoint))
 * }
 * ```
 */
public interface ModuleContext : AutoCloseable {

    /** This module's declared identity. */
    public val descriptor: ModuleDescriptor

    /** A logger scoped to this module. */
    public val logger: LatticeLogger

    /**
     * This module's own data folder.
     */
    public val dataFolder: Path

    /** The node this module runs on. */
    public val node: LatticeNode

    /** The node's scheduler. */
    public val scheduler: Scheduler

    /**
     * Ties [resource] to this context, to be freed with [release] on close, and returns
     * [resource] so the call composes into an assignment.
     */
    public fun <T : Any> owning(resource: T, release: (T) -> Unit): T

    /**
     * Ties an [AutoCloseable] [resource] to this context, closing it on close.
     */
    public fun owning(resource: AutoCloseable): AutoCloseable = owning(resource) { it.close() }

    /** Runs [block] on closing. For teardown with no resource to tie. */
    public fun onClose(block: () -> Unit)

    /**
     * Registers [instance] under [type].
     *
     * @return A handle to unregister the service
     */
    public fun <T : Any> expose(type: KClass<T>, instance: T): ServiceRegistration

    /**
     * Resolves the service registered under [type].
     */
    public fun <T : Any> service(type: KClass<T>): ServiceHandle<T>

    /**
     * Takes ownership of the configuration declared for [type].
     */
    public fun <T : Any> config(type: KClass<T>): ConfigRef<T>

    /**
     * Opens a collection of documents named [name], keyed by [id].
     */
    public fun <T : Any> collection(
        name: String,
        type: KClass<T>,
        id: (T) -> Any,
    ): DataCollection<T>

    /**
     * Subscribes [handler] to [type] within [scope], at [priority].
     */
    public fun <T : Any> subscribe(
        type: KClass<T>,
        scope: EventBus.Scope = EventBus.Scope.ANY,
        priority: Int = 0,
        handler: (T) -> Unit,
    ): AutoCloseable

    /**
     * Registers [command].
     *
     * @return Registration that unregisters the command when closed.
     */
    public fun command(command: Command): AutoCloseable

    /**
     * Listens for host events of [type], at [priority], skipping cancelled ones if
     * [ignoreCancelled] is set.
     */
    public fun <T : Any> listen(
        type: KClass<T>,
        priority: Int = 0,
        ignoreCancelled: Boolean = true,
        handler: (T) -> Unit,
    ): AutoCloseable

    /**
     * Text bound to this module, with [defaults] by key.
     */
    public fun messages(defaults: Map<String, Any?>): Messages

    /**
     * Registers [placeholder]; the returned registration is closed to remove it.
     */
    public fun placeholder(placeholder: Placeholder): AutoCloseable

    /**
     * GUI menus of this module.
     */
    public val menus: MenuService

    /**
     * Crafting recipes of this module.
     */
    public val recipes: Recipes

    /** The web pages this module serves. */
    public val pages: HostedPages

    /**
     * Receives inbound messages of [type] together with the sending [Peer].
     */
    public fun <T : Any> onMessage(
        type: KClass<T>,
        handler: (T, Peer) -> Unit,
    ): AutoCloseable

    /**
     * Answers requests of [type] from a [Peer] with the result of [handler].
     */
    public fun <T : Any, R : Any> onRequest(type: KClass<T>, handler: (T, Peer) -> R): AutoCloseable

    /**
     * Gives up every registration made through this context and everything registered through [owning].
     */
    public override fun close()
}

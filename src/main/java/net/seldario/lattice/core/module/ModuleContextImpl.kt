/*
 * Ties a module's registrations to its lifetime: most methods that hand out a listener, command,
 * service, task, menu or other handle also record a release action in an ordered set. close() runs
 * those actions newest first and logs any that throw. The inner Owned wrappers do the same for
 * scheduler, menu and recipe calls by delegating to the node's own services. One-shot tasks and
 * replaced menus drop their record early, so the set tracks only what is still live. After close,
 * any further registration throws, because record() checks the closed flag under the same lock.
 */
package net.seldario.lattice.core.module

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.time.Duration
import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.config.ConfigException
import net.seldario.lattice.api.config.ConfigRef
import net.seldario.lattice.api.data.DataCollection
import net.seldario.lattice.api.event.EventBus
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.menu.Menu
import net.seldario.lattice.api.menu.MenuService
import net.seldario.lattice.api.menu.OpenMenu
import net.seldario.lattice.api.mesh.Peer
import net.seldario.lattice.api.module.ModuleContext
import net.seldario.lattice.api.module.ModuleDescriptor
import net.seldario.lattice.api.node.LatticeNode
import net.seldario.lattice.api.node.Scheduler
import net.seldario.lattice.api.placeholder.Placeholder
import net.seldario.lattice.api.player.PlayerRef
import net.seldario.lattice.api.recipe.Recipe
import net.seldario.lattice.api.recipe.Recipes
import net.seldario.lattice.api.service.ServiceHandle
import net.seldario.lattice.api.service.ServiceRegistration
import net.seldario.lattice.api.text.Messages
import net.seldario.lattice.api.web.HostedPages
import net.seldario.lattice.core.config.ConfigRegistryImpl
import net.seldario.lattice.core.data.DataSourceImpl
import net.seldario.lattice.core.license.PageClient
import net.seldario.lattice.core.service.ServiceRegistryImpl

/**
 * The concrete [ModuleContext]. Everything a module registers goes through here, and closing the
 * context releases it.
 */
public class ModuleContextImpl(
    override val descriptor: ModuleDescriptor,
    override val logger: LatticeLogger,
    override val node: LatticeNode,
    private val moduleDataRoot: Path,
    private val services: ServiceRegistryImpl,
    private val configs: ConfigRegistryImpl,
    override val pages: HostedPages = PageClient.off("this node cannot publish pages"),
) : ModuleContext {

    /**
     * Created on first access rather than at construction, so a module that never uses its folder
     * leaves no directory; createDirectories also succeeds when the folder already exists.
     */
    override val dataFolder: Path by lazy {
        moduleDataRoot.resolve(descriptor.id).also(Files::createDirectories)
    }

    /**
     * Built eagerly during construction, before releases and closed further down are initialized;
     * the wrapper touches neither until a task is scheduled, and any new eager member here must
     * keep that rule.
     */
    override val scheduler: Scheduler = OwnedScheduler(node.scheduler)

    /**
     * Lazy, so node.host is only reached when a module first uses menus; recipes below works the
     * same way.
     */
    override val menus: MenuService by lazy { OwnedMenus(node.host.menus) }

    override val recipes: Recipes by lazy { OwnedRecipes(node.host.recipes) }

    /** Reloads all configs; the returned map holds the failures. */
    public fun reloadConfig(): Map<String, ConfigException> = configs.reloadAll()

    /**
     * Returns the same resource and queues release(resource), which close runs after anything
     * registered later.
     */
    override fun <T : Any> owning(resource: T, release: (T) -> Unit): T = resource.also { record { release(resource) } }

    override fun onClose(block: () -> Unit) {
        record(block)
    }

    /**
     * The registration is tagged with this module's id, and its close is queued so the service is
     * withdrawn when the module closes.
     */
    override fun <T : Any> expose(type: KClass<T>, instance: T): ServiceRegistration {
        val registration = services.expose(type, instance, descriptor.id)
        record { registration.close() }
        return registration
    }

    /**
     * Lookups, config watches and messages record nothing, so close() does not undo them.
     */
    override fun <T : Any> service(type: KClass<T>): ServiceHandle<T> = services.handle(type)

    override fun <T : Any> config(type: KClass<T>): ConfigRef<T> = configs.watch(type)

    override fun <T : Any> collection(
        name: String,
        type: KClass<T>,
        id: (T) -> Any,
    ): DataCollection<T> {
        val coll = node.data.collection(name, type, id)
        val data = node.data
        // A release is queued only when the node's data source is DataSourceImpl, and it goes by
        // name, so two collections opened under the same name each queue a release of that name.
        if (data is DataSourceImpl) record { data.release(name) }
        return coll
    }

    override fun <T : Any> subscribe(
        type: KClass<T>,
        scope: EventBus.Scope,
        priority: Int,
        handler: (T) -> Unit,
    ): AutoCloseable = own(node.events.subscribe(type, scope, priority, handler))

    override fun command(command: Command): AutoCloseable = own(node.commands.register(command))

    override fun <T : Any> listen(
        type: KClass<T>,
        priority: Int,
        ignoreCancelled: Boolean,
        handler: (T) -> Unit,
    ): AutoCloseable = own(node.host.events.listen(type, priority, ignoreCancelled, handler))

    override fun messages(defaults: Map<String, Any?>): Messages =
        configs.messages(defaults)

    override fun placeholder(placeholder: Placeholder): AutoCloseable =
        own(node.placeholders.register(placeholder))

    override fun <T : Any> onMessage(type: KClass<T>, handler: (T, Peer) -> Unit): AutoCloseable =
        own(node.mesh.subscribe(type, handler))

    override fun <T : Any, R : Any> onRequest(type: KClass<T>, handler: (T, Peer) -> R): AutoCloseable =
        own(node.mesh.respond(type, handler))

    /**
     * Frees everything registered through this context, most recent first. Idempotent: a second
     * close does nothing.
     */
    public override fun close() {
        // The snapshot is taken and the set cleared under the lock, then the actions run outside
        // it, so a slow release does not hold up record() or forget() on other threads.
        val toFree = synchronized(releases) {
            // Checking and setting closed in one locked block means two concurrent close() calls
            // cannot both run the actions.
            if (closed) return
            closed = true
            // The set keeps insertion order, so reversing it yields newest first: a menu opened
            // after a listener is closed before that listener.
            releases.map { it.action }.asReversed().also { releases.clear() }
        }
        // runCatching catches any Throwable, so one failing release is logged and the rest still
        // run.
        toFree.forEach { action ->
            runCatching(action).onFailure { t ->
                logger.error("Failed to release a resource owned by ${descriptor.id}", t)
            }
        }
    }

    /**
     * Inside the inner lambda, it is the handle from also, since record's block takes no
     * parameter.
     */
    private fun own(handle: AutoCloseable): AutoCloseable = handle.also { record { it.close() } }

    /**
     * The Release is built before the check; on a closed context check throws
     * IllegalStateException and the entry is never added.
     */
    private fun record(release: () -> Unit): Release =
        Release(release).also { r ->
            synchronized(releases) {
                check(!closed) { "Module ${descriptor.id} registered a resource after it was disabled" }
                releases.add(r)
            }
        }

    /** Drops the marker (by identity) once its task has finished, so one-shots do not pile up. */
    private fun forget(entry: Release) = synchronized(releases) { releases.remove(entry) }

    /**
     * Tracks only each player's newest menu, so a player who opens many menus leaves one record,
     * not one per menu.
     */
    private inner class OwnedMenus(private val delegate: MenuService) : MenuService {
        override val isSupported: Boolean get() = delegate.isSupported

        /** Each player's latest menu: the one a new menu replaces on their screen. */
        private val latest = ConcurrentHashMap<UUID, Release>()

        override fun open(player: PlayerRef, menu: Menu): OpenMenu {
            // Each opened menu stays recorded until the context closes, or until the same player
            // opens another, which takes its place.
            val opened = delegate.open(player, menu)
            // put returns the player's previous Release, which is removed without running it; if a
            // player opens M1 then M2, only M2's close stays queued.
            latest.put(player.uuid, record { opened.close() })?.let { forget(it) }
            return opened
        }
    }

    private inner class OwnedRecipes(private val delegate: Recipes) : Recipes {
        override val isSupported: Boolean get() = delegate.isSupported

        override fun add(recipe: Recipe, result: () -> Any): AutoCloseable =
            own(delegate.add(recipe, result))
    }

    /**
     * Periodic tasks stay recorded until close; one-shot tasks are recorded only until they run.
     */
    private inner class OwnedScheduler(private val delegate: Scheduler) : Scheduler {
        override fun sync(block: () -> Unit): Scheduler.Cancellable =
            once(block) { delegate.sync(it) }

        override fun async(block: () -> Unit): Scheduler.Cancellable =
            once(block) { delegate.async(it) }

        /**
         * Tracked through track(), so the task is cancelled at close however long it has been
         * running.
         */
        override fun syncRepeating(
            delay: Duration,
            period: Duration,
            block: () -> Unit,
        ): Scheduler.Cancellable = track(delegate.syncRepeating(delay, period, block))

        override fun asyncRepeating(
            delay: Duration,
            period: Duration,
            block: () -> Unit,
        ): Scheduler.Cancellable = track(delegate.asyncRepeating(delay, period, block))

        override fun asyncDelayed(delay: Duration, block: () -> Unit): Scheduler.Cancellable =
            once(block) { delegate.asyncDelayed(delay, it) }

        override fun onPlayer(player: UUID, block: () -> Unit): Scheduler.Cancellable =
            once(block) { delegate.onPlayer(player, it) }

        override fun atChunk(
            world: String,
            chunkX: Int,
            chunkZ: Int,
            block: () -> Unit,
        ): Scheduler.Cancellable =
            once(block) { delegate.atChunk(world, chunkX, chunkZ, it) }

        /** Cancels a periodic task when the module closes. */
        private fun track(task: Scheduler.Cancellable): Scheduler.Cancellable =
            task.also { record { it.cancel() } }

        /**
         * A one-shot pin: remember it, but drop the marker once it has run so it is not retained
         * (marker and closure) for the module's lifetime.
         */
        private fun once(
            block: () -> Unit,
            start: (() -> Unit) -> Scheduler.Cancellable,
        ): Scheduler.Cancellable {
            // ref stays null until start returns; the recorded action reads it at close time, not
            // when it is recorded.
            var ref: Scheduler.Cancellable? = null
            // Recording before start means that on a closed context check throws and the block is
            // never scheduled.
            val entry = record { ref?.cancel() }
            return start {
                try {
                    block()
                } finally {
                    // finally removes the marker even when block throws, so a finished one-shot is
                    // never cancelled again at close.
                    forget(entry)
                }
            }.also { ref = it }
        }
    }

    // A registered resource with a release action. Identity matters more than field value: forget()
    // removes the one marker that belongs to a finished one-shot, by reference.
    private class Release(val action: () -> Unit)

    /**
     * mutableSetOf gives a LinkedHashSet, whose order close() relies on; entries compare by
     * identity, and record, forget and close all lock on this set.
     */
    private val releases = mutableSetOf<Release>()

    /**
     * Every read and write of closed happens inside synchronized(releases), so those blocks order
     * its accesses.
     */
    @Volatile
    private var closed = false
}

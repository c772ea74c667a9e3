/*
 * Builds one node from lattice.yml in a fixed order inside start, appending an undo action to
 * built for each part that must be stopped; close runs those actions in reverse and then clears
 * the list. Settings are read first because nodeId and group come from them. Theme, mesh, storage,
 * events, commands, host services and licensing all exist before the module kernel is built, since
 * newContext and the kernel use them. When enabled, directory watchers pass file changes to the
 * scheduler's sync thread. There, module jars are loaded, reloaded or disabled, and the config
 * registries kept by module id reload when a file they read changes.
 */
package net.seldario.lattice.core.node

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.reflect.KClass
import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.host.HostServices
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.mesh.Mesh
import net.seldario.lattice.api.module.ModuleDescriptor
import net.seldario.lattice.api.module.ModuleDirectory
import net.seldario.lattice.api.node.LatticeNode
import net.seldario.lattice.api.node.Scheduler
import net.seldario.lattice.api.placeholder.Placeholder
import net.seldario.lattice.api.text.Theme
import net.seldario.lattice.api.tracking.Tracker
import net.seldario.lattice.core.command.CommandDispatcher
import net.seldario.lattice.core.config.ConfigCodec
import net.seldario.lattice.core.config.ConfigRegistryImpl
import net.seldario.lattice.core.data.DataReplication
import net.seldario.lattice.core.data.DataSourceImpl
import net.seldario.lattice.core.data.FlatFileBackend
import net.seldario.lattice.core.data.LocalLeaseCoordinator
import net.seldario.lattice.core.data.MemoryBackend
import net.seldario.lattice.core.data.MeshLeaseCoordinator
import net.seldario.lattice.core.data.MongoBackend
import net.seldario.lattice.core.data.SqlBackend
import net.seldario.lattice.core.data.StorageBackend
import net.seldario.lattice.core.event.EventBusImpl
import net.seldario.lattice.core.license.Licensing
import net.seldario.lattice.core.mesh.MeshImpl
import net.seldario.lattice.core.mesh.MeshTransport
import net.seldario.lattice.core.metrics.MetricsRegistry
import net.seldario.lattice.core.metrics.MetricsServer
import net.seldario.lattice.core.module.ModuleContextImpl
import net.seldario.lattice.core.module.ModuleKernel
import net.seldario.lattice.core.module.VersionStore
import net.seldario.lattice.core.placeholder.PlaceholderRegistryImpl
import net.seldario.lattice.core.service.ServiceRegistryImpl
import net.seldario.lattice.core.text.ThemeImpl
import net.seldario.lattice.core.text.ThemeSettings
import net.seldario.lattice.core.tracking.MaxMindGeoResolver
import net.seldario.lattice.core.tracking.NoGeoResolver
import net.seldario.lattice.core.tracking.TrackingService
import net.seldario.lattice.core.tracking.TrackingSettings
import org.yaml.snakeyaml.Yaml

/**
 * One Lattice node: builds every core service from `lattice.yml`, loads the module jars and serves
 * the admin command. The host plugin supplies the platform ports and calls [start] and [close].
 *
 * [close] undoes [start] step by step in reverse, so it is safe on a runtime that only got part
 * of the way.
 */
class LatticeRuntime(
    override val dataRoot: Path,
    override val platformId: String,
    private val logger: LatticeLogger,
    override val scheduler: Scheduler,
    private val registerCommand: (Command) -> AutoCloseable,
    private val publishPlaceholder: (Placeholder) -> AutoCloseable,
    private val hostServices: (LatticeNode) -> HostServices,
    val edition: Edition,
) : LatticeNode, AutoCloseable {

    /**
     * Set by the first line of start; nodeId and group read it on every call, so touching either
     * before start throws Kotlin's UninitializedPropertyAccessException.
     */
    lateinit var settings: NodeSettings
        private set
    override val nodeId: String get() = settings.nodeId
    override val group: String get() = settings.group

    override lateinit var theme: Theme
        private set
    /**
     * Created with the runtime rather than in start, so the metrics server, the command dispatcher
     * and tracking all share this one registry.
     */
    override val metrics = MetricsRegistry()
    override lateinit var mesh: Mesh
        private set

    /** Whether this node is joined to the mesh. */
    var isNetworked = false
        private set
    override lateinit var data: DataSourceImpl
        private set
    override lateinit var events: EventBusImpl
        private set
    override lateinit var placeholders: PlaceholderRegistryImpl
        private set
    /**
     * One registry shared by every module context that newContext builds.
     */
    private val services = ServiceRegistryImpl()
    override lateinit var commands: CommandDispatcher
        private set

    /** The dispatcher the host hands its players' commands to. */
    val dispatcherForHost: CommandDispatcher get() = commands
    override lateinit var host: HostServices
        private set
    internal lateinit var licensing: Licensing
        private set

    /** Player tracking, built by the network edition only. */
    var tracking: TrackingService? = null
        private set
    /**
     * Throws on the server edition, and also on the network edition until start reaches
     * startTracking.
     */
    override val tracker: Tracker
        get() = tracking ?: throw IllegalStateException(
            "Tracking is part of the network edition; this node runs the ${edition.name.lowercase()} edition",
        )
    lateinit var kernel: ModuleKernel
        private set
    /**
     * Built at construction and given this runtime; it needs kernel and the other lateinit
     * properties only once start has set them.
     */
    override val modules: ModuleDirectory = LatticeRuntimeModules(this)

    private val configRoot = dataRoot.resolve("config")
    private val modulesDir = dataRoot.resolve("modules")
    private val stagingDir = dataRoot.resolve("staging")
    /**
     * Read from the jar manifest's implementation version; "dev" when the class has no package or
     * the manifest has no version. It is sent to the license server.
     */
    private val version = LatticeRuntime::class.java.`package`?.implementationVersion ?: "dev"

    /** Config registries by module id, the node's own under `lattice`, for the config watcher. */
    private val configRegistries = ConcurrentHashMap<String, ConfigRegistryImpl>()

    /** What [close] undoes, in the order [start] built it. */
    private val built = ArrayList<Pair<String, () -> Unit>>()

    /**
     * If a step throws, every undo already appended to built stays there, so calling close
     * afterwards still stops what was started.
     */
    fun start() {
        settings = readSettings()

        // The node's own registry sits in configRegistries, so reloadConfigs reloads it like any
        // module's.
        val lattice = ConfigRegistryImpl(configRoot, NODE_ID, group, nodeId, logger)
        configRegistries[NODE_ID] = lattice
        val themeRef = lattice.watch(ThemeSettings::class)
        // Reads themeRef.value on each use, so ThemeSettings reloaded from disk take effect
        // without building a new theme.
        theme = ThemeImpl { themeRef.value }

        // The server's close is added only after start returns, so a server that failed to start
        // is never closed.
        if (settings.metrics.enabled) {
            val server = MetricsServer(metrics, settings.metrics.bind, settings.metrics.port, logger)
            server.start()
            built += "metrics server" to server::close
        }

        val meshSettings = settings.mesh
        isNetworked = meshSettings.enabled
        // Only a networked node needs a secret; with the mesh disabled this passes even when the
        // secret is blank.
        require(!isNetworked || meshSettings.secret.isNotBlank()) {
            "mesh.enabled is true but mesh.secret is empty in lattice.yml - set the same long random secret on every node"
        }
        // A MeshImpl is always built so mesh is never uninitialized. When not networked it gets a
        // random UUID secret and is never started or closed. Intervals are given in milliseconds,
        // so heartbeatSeconds 5 becomes 5000.
        val meshImpl = MeshImpl(
            nodeId, group, settings.region, meshSettings.bind, meshSettings.port, meshSettings.seeds,
            dataRoot.resolve("mesh-outbox.log"), logger,
            if (isNetworked) meshSettings.secret else UUID.randomUUID().toString(),
            if (meshSettings.tls.enabled) {
                // The keystore path is resolved against dataRoot; an absolute path resolves to
                // itself.
                MeshTransport.Tls(dataRoot.resolve(meshSettings.tls.keystore), meshSettings.tls.keystorePassword)
            } else {
                MeshTransport.Plain
            },
            meshSettings.relay,
            meshSettings.heartbeatSeconds * 1000L,
            meshSettings.suspectAfterSeconds * 1000L,
            meshSettings.deadAfterSeconds * 1000L,
        )
        mesh = meshImpl
        if (isNetworked) {
            meshImpl.start()
            built += "mesh" to meshImpl::close
        }

        // An unknown backend name throws here, before any lease or replication work starts.
        val backend = storageBackend(settings.storage)
        val meshLeases = if (isNetworked) MeshLeaseCoordinator(mesh, logger) else null
        // Leases go through the mesh when networked; otherwise a local coordinator is used, and
        // there is no handle to close.
        val leaseHandle = meshLeases?.start()
        data = DataSourceImpl(backend, meshLeases ?: LocalLeaseCoordinator(), logger)
        val replication = if (isNetworked) DataReplication(mesh, data).start() else null
        // Replication and the lease handle are closed before the data source they work on.
        built += "storage" to {
            replication?.close()
            leaseHandle?.close()
            data.close()
        }

        events = EventBusImpl(logger)
        // Only a networked bus is attached to the mesh; attach returns what detaches it on close.
        if (isNetworked) events.attach(mesh).let { built += "network events" to it::close }
        placeholders = PlaceholderRegistryImpl(logger, publishPlaceholder)
        // The dispatcher gets a lambda, so it reads the current theme each time rather than a
        // copy.
        commands = CommandDispatcher(logger, registerCommand, metrics, this, { theme })

        // hostServices receives this half-built runtime; during the call tracking and kernel are
        // still uninitialized.
        host = hostServices(this)

        licensing = Licensing(settings.license.key, nodeId, version, dataRoot.resolve("license.token"), logger)
        // Failures inside start are logged, not thrown. Starting licensing before the kernel lets
        // entitled answer from the cached or refreshed token while modules load.
        licensing.start()

        // Tracking is started before the kernel, so modules loaded below can use tracker on this
        // edition.
        if (edition == Edition.NETWORK) startTracking(lattice)

        kernel = ModuleKernel(
            modulesDir,
            stagingDir,
            logger,
            platformId,
            ::newContext,
            versions = VersionStore(stagingDir.resolve("versions"), settings.modules.keepVersions, logger),
            entitled = licensing::entitled,
        )
        // The admin command is registered before loading, so it exists even if loading a module
        // throws.
        commands.register(AdminCommand(this, logger).build())
        // disableAll is added before loadAll, so if loading fails partway, close still disables
        // the modules already enabled.
        built += "modules" to kernel::disableAll
        kernel.loadAll()

        // Watchers start last, so no file change is handled before the kernel has loaded
        // everything.
        if (settings.watch.modules) {
            watch(modulesDir, "modules") { changes -> changes.forEach(::onModuleFile) }
        }
        if (settings.watch.config) {
            watch(configRoot, "config") { changes -> reloadConfigs(changes.map { it.path }.toSet()) }
        }
    }

    /**
     * Each undo runs even if an earlier one threw an Exception; an Error still stops the loop.
     * Clearing the list makes a second close do nothing.
     */
    override fun close() {
        for ((step, undo) in built.asReversed()) {
            try {
                undo()
            } catch (e: Exception) {
                logger.error("Could not stop the $step cleanly", e)
            }
        }
        built.clear()
    }

    /** Refreshes the license token, then loads the modules it newly covers. */
    fun refreshLicense(): Result<Unit> = licensing.refresh().map { kernel.loadNewlyLicensed() }

    /** The context a module is enabled with. */
    fun newContext(descriptor: ModuleDescriptor): ModuleContextImpl {
        // A module's registry replaces any registry already kept under its id.
        val moduleLogger = PrefixedLogger(logger, descriptor.id)
        val configs = ConfigRegistryImpl(configRoot, descriptor.id, group, nodeId, moduleLogger, theme)
        // Registered so that reloadConfigs can reach this module's files.
        configRegistries[descriptor.id] = configs
        // The two-argument remove drops the entry only if it is still this registry, so closing an
        // old context after a reload keeps the newer registry.
        return ModuleContextImpl(
            descriptor, moduleLogger, this, modulesDir, services, configs,
            pages = licensing.pages(descriptor.license),
        ).also { it.onClose { configRegistries.remove(descriptor.id, configs) } }
    }

    /**
     * The server edition reads its own, smaller settings class and converts it, so both editions
     * continue with NodeSettings.
     */
    private fun readSettings(): NodeSettings =
        if (edition == Edition.NETWORK) readSettings(NodeSettings::class)
        else readSettings(ServerEditionSettings::class).toNodeSettings()

    private fun <T : Any> readSettings(type: KClass<T>): T {
        val file = dataRoot.resolve("lattice.yml")
        // A missing file is created holding the defaults that decoding an empty map produces.
        if (!Files.exists(file)) {
            Files.createDirectories(dataRoot)
            file.writeText(ConfigCodec.encode(type, ConfigCodec.decode(type, emptyMap())))
        }
        @Suppress("UNCHECKED_CAST")
        val values = (Yaml().load<Any>(file.readText()) as? Map<String, Any?>).orEmpty()
        // Unknown keys only produce a warning; decoding goes on without them.
        ConfigCodec.unknownKeys(type, values).forEach { logger.warn("lattice.yml has an unknown key '$it' - it is ignored") }
        return ConfigCodec.decode(type, values)
    }

    private fun storageBackend(storage: StorageSettings): StorageBackend = when (storage.backend) {
        "sqlite" -> SqlBackend(SqlBackend.Dialect.SQLITE, "jdbc:sqlite:${dataRoot.resolve(storage.file)}", Properties(), logger)
        "mysql" -> with(storage.mysql) {
            SqlBackend(
                SqlBackend.Dialect.MYSQL,
                "jdbc:mariadb://$host:$port/$database" + if (parameters.isBlank()) "" else "?$parameters",
                Properties().apply {
                    setProperty("user", username)
                    setProperty("password", password)
                },
                logger,
            )
        }
        "mongo" -> MongoBackend(storage.uri, storage.database, logger)
        "flatfile" -> FlatFileBackend(dataRoot.resolve(storage.directory))
        "memory" -> MemoryBackend()
        else -> throw IllegalArgumentException(
            "storage.backend '${storage.backend}' is not one of sqlite, mysql, mongo, flatfile or memory",
        )
    }

    /**
     * The geo resolver and the flush and purge intervals come from the settings as they are now;
     * later reloads reach TrackingService only through its settings lambda.
     */
    private fun startTracking(lattice: ConfigRegistryImpl) {
        val trackingRef = lattice.watch(TrackingSettings::class)
        val initial = trackingRef.value
        val geo = if (initial.geo.enabled) {
            MaxMindGeoResolver.open(dataRoot.resolve(initial.geo.databaseFile), logger)
        } else {
            NoGeoResolver
        }
        val service = TrackingService(data, nodeId, { trackingRef.value }, geo, metrics, logger)
        tracking = service
        val flush = scheduler.asyncRepeating(initial.flushEvery, initial.flushEvery) { service.flush() }
        val purge = scheduler.asyncRepeating(initial.purgeEvery, initial.purgeEvery) { service.purge() }
        // The repeating tasks are cancelled before the service is closed.
        built += "tracking" to {
            flush.cancel()
            purge.cancel()
            service.close()
        }
    }

    private fun watch(root: Path, name: String, handle: (Set<DirectoryWatcher.Change>) -> Unit) {
        // Changes are handed to the scheduler's sync thread, so module loads and config reloads
        // never run on the watcher's own thread.
        val watcher = DirectoryWatcher(root, name, logger) { changes -> scheduler.sync { handle(changes) } }
        watcher.start()
        built += "$name watcher" to watcher::close
    }

    /** A jar added, changed or removed at the top of modules/. */
    private fun onModuleFile(change: DirectoryWatcher.Change) {
        val jar = change.path
        // Only direct children of modules/ whose names end in .jar in any case, such as Shop.JAR,
        // are handled; files in subfolders are ignored.
        if (jar.parent != modulesDir || !jar.fileName.toString().endsWith(".jar", ignoreCase = true)) return
        val loaded = kernel.moduleForJar(jar)
        when (change.kind) {
            // A jar holding the bytes the module already runs from (as after a rollback) is no change.
            DirectoryWatcher.Change.Kind.CHANGED -> if (loaded?.stagedJar?.let { Files.mismatch(it, jar) } != -1L)
                (if (loaded != null) kernel.reload(loaded.id) else kernel.load(jar))
                    .onFailure { logger.error("Could not load ${jar.fileName}: ${it.message}") }
            // A jar copied over another is deleted and created again: only one that is gone was removed.
            DirectoryWatcher.Change.Kind.REMOVED -> if (Files.notExists(jar)) loaded?.let { kernel.disable(it) }
        }
    }

    /** Reloads every registry, the node's own included, that reads one of [changed]. */
    private fun reloadConfigs(changed: Set<Path>) {
        // A registry reloads all of its files when any one of them is among the changes.
        for (registry in configRegistries.values) {
            if (registry.files().any { it in changed }) registry.reloadAll()
        }
    }

    /**
     * Holds the id under which the node's own config registry is kept in configRegistries.
     */
    private companion object {
        /** The module id the node's own config files are kept under. */
        const val NODE_ID = "lattice"
    }
}

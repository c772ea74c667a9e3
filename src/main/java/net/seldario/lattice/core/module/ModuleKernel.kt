package net.seldario.lattice.core.module

import java.lang.ref.WeakReference
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.streams.asSequence

import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.module.LatticeModule
import net.seldario.lattice.api.module.ModuleBootstrap
import net.seldario.lattice.api.module.ModuleDescriptor
import net.seldario.lattice.api.module.ModuleState
import net.seldario.lattice.api.module.StatefulModule
import net.seldario.lattice.core.serialize.Json

/**
 * Loads, swaps, and unloads [LatticeModule]s.
 *
 * Platform-free: it works in paths, a descriptor parser, and a per-module context.
 *
 * ### The contract that keeps this safe
 * A failed [LatticeModule.enable] is always rolled back - its context is closed, nothing stays
 * registered - and the failure is recorded on the [LoadedModule]. No exception from a module's
 * enable code leaves the kernel.
 *
 * ### Hot swap
 * The reason every module loads through its own [ModuleClassLoader] instead of one classloader.
 * Only a module's own jar is loaded fresh; the API is delegated to the parent. When a module is
 * replaced, its old classloader is dropped with no link to the new one, so its classes - and
 * everything they hold - can be garbage-collected. After each swap the old loader is checked, and
 * one that is still reachable is reported in [leakedModules].
 */
class ModuleKernel(
    private val modulesDir: Path,
    private val stagingDir: Path,
    private val logger: LatticeLogger,
    private val platformId: String,
    private val newContext: (ModuleDescriptor) -> ModuleContextImpl,
    private val sharedClassLoader: ClassLoader = ModuleKernel::class.java.classLoader,
    /**
     * How long a just-disabled module gets before its classloader is checked for a leak. A swap
     * disables then re-enables back-to-back, so its check has to wait or it mostly finds garbage
     * that simply has not been collected yet. Slept on a daemon thread, so it holds no swap up;
     * zero or less checks immediately instead.
     */
    private val leakCheckDelayMillis: Long = 3_000L,
    /**
     * Kept copies of previous versions, for [rollback]. The default keeps three of them under
     * `versions` in the staging dir, so overriding the staging dir carries versions with it.
     */
    private val versions: VersionStore = VersionStore(
        root = stagingDir.resolve("versions"),
        keep = 3,
        logger = logger,
    ),
    /**
     * Whether this node is entitled to a license id. Defaults to "no": a module that names a
     * license id is then refused unless a real entitlement check is passed in.
     */
    private val entitled: (String) -> Boolean = { false },
) {
    companion object {
        /** Bump when [LatticeModule] or anything else in lattice-api changes incompatibly. */
        const val API_VERSION = 2
    }

    // The map is guarded by a lock: a hot swap has to disable several modules and re-enable
    // them, which is a compound action no amount of per-operation thread-safety makes atomic.
    private val loaded = LinkedHashMap<String, LoadedModule>()
    // Holds ids in the order their enable succeeded. A failed enable never adds one, and disable()
    // removes its id.
    private val enableOrder = ArrayList<String>()

    /**
     * Module ids whose classloaders would not collect after a swap, oldest first. A module appears
     * here the first time a swap of it comes back still holding its old loader, and leaves as soon
     * as one does not - so the list means what it says, not what has ever leaked.
     */
    fun leakedModules(): List<String> = leaks.toList()

    // Written from the daemon leak-check threads while callers read it, so a copy-on-write list is
    // used.
    private val leaks = CopyOnWriteArrayList<String>()

    /** The modules currently loaded, in enable order. */
    fun modules(): List<LoadedModule> = synchronized(loaded) { loaded.values.toList() }

    /** A loaded module by id, or null. */
    fun module(id: String): LoadedModule? = synchronized(loaded) { loaded[id] }

    /** Load and enable every jar in the modules directory, plus [trial], in dependency order. */
    fun loadAll(trial: List<ModuleSource.Memory> = emptyList()): List<LoadedModule> {
        // The directory is created so that Files.list in jars() does not throw on a first run with
        // no modules directory.
        Files.createDirectories(modulesDir)
        val descriptors = LinkedHashMap<ModuleDescriptor, ModuleSource>()
        // Installed jars come before trial sources, so by the time a trial descriptor is checked,
        // every installed id is already in the map. The "installed wins" test below depends on
        // this order.
        for (source in jars().map { ModuleSource.Jar(it) as ModuleSource } + trial) {
            val d = try {
                // Any read or validation failure skips only that one source. The rest still load.
                ModuleDescriptorReader.read(source).also { validate(it) }
            } catch (e: Exception) {
                logger.error("Skipped ${source.name}: ${e.message}")
                continue
            }
            // A trial copy of an installed module is not loaded. Installed wins: letting both in
            // would hand the dependency resolver two descriptors with one id.
            if (source is ModuleSource.Memory && descriptors.keys.any { it.id == d.id }) {
                logger.info("Not trying ${d.id}: it is installed in modules/")
                continue
            }
            descriptors[d] = source
        }
        val order = DependencyGraph.resolve(descriptors.keys)
        order.rejected.forEach { logger.error("Will not load ${it.descriptor.id}: ${it.reason}") }
        // Descriptors the resolver rejected are absent from order.order. enable() returns null on
        // failure, and mapNotNull drops those, so the result holds only modules that actually
        // enabled.
        return order.order.mapNotNull { d -> descriptors[d]?.let { enable(d, it) } }
    }

    /**
     * Load installed jars that name a license which was not covered before but is now. The
     * entitlement is queried live on every pass. Passes repeat until one enables nothing, so a
     * module whose dependency is enabled in an earlier pass follows it.
     *
     * Returns what it enabled, for the caller to report.
     */
    fun loadNewlyLicensed(): List<LoadedModule> {
        val enabled = ArrayList<LoadedModule>()
        do {
            val ready = jars().mapNotNull { jar ->
                val descriptor = try {
                    ModuleDescriptorReader.read(jar)
                } catch (e: Exception) {
                    logger.debug("Not retrying ${jar.name}: ${e.message}")
                    return@mapNotNull null
                }

                val licence = descriptor.license ?: return@mapNotNull null
                // Already-loaded ids are excluded, so load() below never takes its reload path
                // from here. Each pass can therefore only add new ids.
                if (module(descriptor.id) != null) return@mapNotNull null
                if (!entitled(licence)) return@mapNotNull null
                jar
            }
            // A jar whose dependency is enabled in this same pass can fail now with "not enabled"
            // and succeed on the next pass.
            val results = ready.map { it to load(it) }
            val succeeded = results.mapNotNull { it.second.getOrNull() }
            // The loop ends once a pass enables nothing. Errors are logged only from that final
            // pass, so failures that a later pass resolved are never reported. Each non-final pass
            // loads at least one id that is then excluded, so the number of passes is bounded by
            // the number of jars.
            if (succeeded.isEmpty()) {
                results.forEach { (jar, r) ->
                    r.exceptionOrNull()?.let { logger.error("${jar.name}: ${it.message}") }
                }
                return enabled
            }
            succeeded.forEach {
                logger.info("Loaded ${it.id} v${it.descriptor.version}: the license now covers it")
            }
            enabled += succeeded
        } while (true)
    }

    /**
     * Disable every in-memory trial module, and every installed module that depended on one, in
     * reverse enable order. Dependants first, so nothing falls over while it unwinds.
     */
    fun unloadTrial(): List<String> {
        val removed = mutableSetOf<String>()
        // Every trial's dependants, direct or not, are known before the reverse walk below.
        val trials = modules().filter { it.source is ModuleSource.Memory }.map { it.id }
        val marked = trials.toSet() + dependantsOf(*trials.toTypedArray()).map { it.id }
        // The order is copied because disable() removes from enableOrder while this loop runs.
        for (id in enableOrder.asReversed().toList()) {
            val module = module(id) ?: continue
            val tried = module.source is ModuleSource.Memory
            val ridingOnATrial = module.descriptor.depends.any { it in marked }
            // A module is removed when it is a trial, or when it depends, directly or through
            // others, on one.
            if (tried || ridingOnATrial) {
                disable(module)
                removed += id
            }
        }
        return removed.toList()
    }

    /** Disable everything, in reverse enable order. */
    fun disableAll() {
        // The order is copied for the same reason: disable() edits enableOrder during the loop.
        for (id in enableOrder.asReversed().toList()) module(id)?.let { disable(it) }
        enableOrder.clear()
    }

    /**
     * Load, or upgrade in place, one module from a jar, without restarting anything else.
     *
     * If the module is already loaded this is an upgrade through [reload]: the old version carries
     * its [StatefulModule.exportState] into the new one and anything enabled against it is
     * bounced. Otherwise it is a first-time load, and its dependencies must already be enabled
     * (a hot load cannot reorder the running set; a restart resolves the full graph).
     */
    fun load(jar: Path): Result<LoadedModule> {
        val descriptor = try {
            ModuleDescriptorReader.read(jar).also { validate(it) }
        } catch (e: Exception) {
            return Result.failure(e)
        }

        // Any already-loaded id goes through reload, which swaps in this jar.
        if (module(descriptor.id) != null) return reload(descriptor.id, jar)

        // Each dependency must already be enabled. A hot load does not resolve or enable
        // dependencies itself.
        val unmet = descriptor.depends.filter { module(it)?.state != ModuleState.ENABLED }
        if (unmet.isNotEmpty()) {
            val listed = unmet.joinToString(", ")
            // This only adjusts the error message's grammar to the count: "a is not enabled"
            // versus "a, b are not enabled".
            val verb = if (unmet.size == 1) "is" else "are"
            return Result.failure(
                IllegalStateException(
                    "${descriptor.id} needs $listed, which $verb not enabled. " +
                        "Restart to resolve the whole set in order.",
                ),
            )
        }

        val module = enable(descriptor, ModuleSource.Jar(jar))
        return if (module != null) Result.success(module)
        else Result.failure(IllegalStateException("${descriptor.id} failed to enable - see log"))
    }

    /**
     * The loaded module backed by [jar], if any.
     *
     * Matched by filename, not full path, because the same file may be reported under paths
     * rooted differently from the ones the kernel holds.
     */
    fun moduleForJar(jar: Path): LoadedModule? =
        modules().firstOrNull { it.jar?.fileName == jar.fileName }

    /**
     * Re-read a module's jar and swap it in. Same id, possibly new version.
     *
     * Only the reloaded module's jar is loaded fresh; its dependants would still resolve against
     * the old one, which would make their types incompatible with the replacement's. So everything
     * that depends on it is disabled, the module swapped, and its dependants re-enabled against
     * the new jar. Order is preserved within that set.
     */
    fun reload(id: String, jar: Path? = null): Result<LoadedModule> {
        if (module(id) == null) {
            return Result.failure(IllegalArgumentException("No module '$id' is loaded"))
        }
        // A trial module with no installed jar has nothing to re-read.
        if (isTrial(id) && findJar(id) == null) {
            return Result.failure(
                IllegalStateException("'$id' is a trial module and has no jar to reload from"),
            )
        }

        // The reference returned is the one taken before the old loader was dropped.
        val (result, oldLoader) = performSwap(id, jar)
        verifyUnloaded(id, oldLoader)
        return result
    }

    /** Whether [id] is loaded from memory as a trial module. */
    private fun isTrial(id: String): Boolean = module(id)?.source is ModuleSource.Memory

    /**
     * The swap that [reload] and [rollback] both perform: bounce every dependant, swap the module
     * to [replacement] (or to the jar for [id] in the modules directory when null), carry state
     * across, re-enable the dependants against the result.
     *
     * Returns the reference to the old classloader, taken before it is dropped. Callers verify it
     * after.
     */
    private fun performSwap(
        id: String,
        replacement: Path? = null,
    ): Pair<Result<LoadedModule>, WeakReference<ModuleClassLoader>> {
        val existing = module(id)
            ?: return Result.failure<LoadedModule>(
                IllegalArgumentException("No module '$id' is loaded"),
            ) to WeakReference(null)

        // State is exported first, while the old instance is still enabled. After disable() its
        // context and classloader are closed.
        val carried = exportState(existing)

        // Dependencies point down the chain the graph was resolved in, so this order is
        // dependants before the module itself.
        val dependants = dependantsOf(id)
        // Dependants are disabled in reverse enable order, and all of them before the module they
        // depend on.
        dependants.asReversed().forEach { disable(it) }

        // Only a weak reference to the old loader leaves this method, so the leak check afterwards
        // does not itself keep the loader alive.
        val old = WeakReference(existing.classLoader)
        // The old module is disabled before the new one is enabled, and that order matters. Both
        // use the same staged path, "<id>.jar". disable() deletes that staged file, so if it ran
        // after the new jar was staged, it would delete the replacement's file.
        disable(existing)

        // Re-enable from the same descriptors and sources as the running copies.
        val warm = dependants.map { it.descriptor to it.source }

        val jar = replacement ?: findJar(id)
        if (jar == null) {
            warm.forEach { (descriptor, source) -> enable(descriptor, source) }
            return Result.failure<LoadedModule>(
                IllegalStateException("No jar for '$id' in $modulesDir"),
            ) to old
        }

        val descriptor = try {
            ModuleDescriptorReader.read(jar).also { validate(it) }
        } catch (e: Exception) {
            warm.forEach { (d, source) -> enable(d, source) }
            return Result.failure<LoadedModule>(e) to old
        }

        val reloaded = enable(descriptor, ModuleSource.Jar(jar))
        // State is imported only into a replacement that enabled. An empty map, or a module that
        // is not a StatefulModule, is skipped.
        reloaded?.let { importState(it, carried) }

        // The dependants come back against the new module, whether or not it enabled.
        warm.forEach { (d, source) -> enable(d, source) }

        val result = reloaded?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException("Module '$id' failed to enable - see log"))
        return result to old
    }

    /**
     * Whether a replaced module's classloader actually came apart, recorded per module in
     * [leakedModules] because a leak is invisible from the outside when the swap still works.
     */
    private fun verifyUnloaded(id: String, ref: WeakReference<ModuleClassLoader>) {
        // If the loader has already been collected, the module is cleared from the leak list
        // without starting a thread.
        if (ref.get() == null) {
            leaks.remove(id)
            return
        }
        if (leakCheckDelayMillis <= 0) {
            checkNow(id, ref)
            return
        }
        // The thread is a daemon, so a pending check never keeps the JVM from exiting.
        Thread({
            Thread.sleep(leakCheckDelayMillis)
            checkNow(id, ref)
        }, "lattice-leak-check-$id")
            .apply { isDaemon = true }
            .start()
    }

    private fun checkNow(id: String, ref: WeakReference<ModuleClassLoader>) {
        // GC does not promise to run, and a single request is allowed to do nothing, so it is
        // requested twice with a short pause between.
        System.gc()
        // The 50 ms pause gives the first collection request time before the second.
        Thread.sleep(50)
        System.gc()
        if (ref.get() == null) {
            leaks.remove(id)
            return
        }
        // The check keeps the list free of duplicates when repeated swaps of one id keep leaking.
        if (id !in leaks) leaks.add(id)

        logger.warn(
            "Classloader for '$id' is still reachable after the swap, so its old classes cannot be " +
                "collected and every further swap adds another copy. Something outside the module holds " +
                "a reference into it - the usual causes are a service instance captured instead of its " +
                "handle, a thread the module started itself, or a third-party plugin holding a listener. " +
                "Take a heap dump (jcmd <pid> GC.heap_dump lattice.hprof) and look for what still points " +
                "at ModuleClassLoader($id).",
        )
    }

    private fun enable(descriptor: ModuleDescriptor, source: ModuleSource): LoadedModule? {
        // A jar is staged so the running module survives the file in the modules directory being
        // replaced. A trial module is built straight from the bytes in memory.
        val stagedJar: Path? = when (source) {
            is ModuleSource.Jar -> try {
                // A staging failure returns null before any classloader or context is created, so
                // there is nothing to release.
                stage(descriptor.id, source.path)
            } catch (e: Exception) {
                logger.error("Could not stage ${source.name} for loading: ${e.message}", e)
                return null
            }
            is ModuleSource.Memory -> null
        }
        val classLoader = when (source) {
            is ModuleSource.Jar -> ModuleClassLoader(descriptor.id, stagedJar!!, sharedClassLoader)
            is ModuleSource.Memory -> ModuleClassLoader(descriptor.id, source, sharedClassLoader)
        }
        // Each enable gets its own new context, including a re-enable during a swap.
        val context = newContext(descriptor)

        val instance = try {
            construct(descriptor, classLoader, context)
        } catch (t: Throwable) {
            // Construction ran before the module was recorded, so the context and the
            // classloader are all there is to release.
            context.close()
            closeQuietly(classLoader)
            logger.error("Could not construct ${descriptor.id}: ${rootMessage(t)}", t)
            return null
        }

        val loaded = LoadedModule(
            descriptor = descriptor,
            source = source,
            stagedJar = stagedJar,
            instance = instance,
            context = context,
            classLoader = classLoader,
        )
        // The module is in the map while its enable() runs, and stays there as FAILED if enable()
        // throws, so its failure can be reported and a fixed or earlier jar swapped in.
        synchronized(this.loaded) { this.loaded[descriptor.id] = loaded }

        return try {
            instance.enable()
            // The state becomes ENABLED, and the id enters enableOrder, only after enable()
            // returns normally.
            loaded.state = ModuleState.ENABLED
            enableOrder += descriptor.id
            // Only a module that enabled gets a kept version. A trial module keeps none.
            if (source is ModuleSource.Jar) versions.store(descriptor, source.path)
            logger.info("Enabled ${descriptor.id} v${descriptor.version}")
            loaded
        } catch (t: Throwable) {
            // Anything enable() registered or opened goes with the context. The classloader is
            // closed too.
            loaded.state = ModuleState.FAILED
            loaded.failure = t
            context.close()
            closeQuietly(classLoader)
            logger.error("${descriptor.id} failed to enable and was rolled back: ${rootMessage(t)}", t)
            null
        }
    }

    private fun construct(
        descriptor: ModuleDescriptor,
        classLoader: ModuleClassLoader,
        context: ModuleContextImpl,
    ): LatticeModule {
        // The main class is loaded through the module's own loader, so it and its classes come
        // from this module's jar or bytes.
        val main = classLoader.loadClass(descriptor.main)
        require(LatticeModule::class.java.isAssignableFrom(main)) {
            "main class ${descriptor.main} does not extend LatticeModule"
        }
        val constructor = try {
            main.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw IllegalStateException("main class ${descriptor.main} needs a no-argument constructor")
        }
        // This lets a main class with a non-public no-argument constructor be constructed.
        constructor.isAccessible = true

        return ModuleBootstrap.constructing(context) {
            constructor.newInstance() as LatticeModule
        }
    }

    fun disable(module: LoadedModule) {
        try {
            module.instance.disable()
        } catch (t: Throwable) {
            // A module that will not disable cleanly has still released what it could. Nothing
            // is gained by stopping here and not cleaning up the rest.
            module.failure = t
            logger.error("${module.id} threw while disabling. Releasing its resources anyway.", t)
        }

        // Cleanup runs in this order: the context is closed before the classloader.
        module.context.close()
        closeQuietly(module.classLoader)
        // Runs even when the module threw in its own disable() above - that is exactly the
        // module least likely to unwind cleanly.
        Json.forgetModuleTypes()
        module.state = ModuleState.DISABLED
        synchronized(loaded) { loaded.remove(module.id) }
        // The id leaves the enable order here, so reverse-order walks and dependantsOf no longer
        // see it.
        enableOrder.remove(module.id)
        // Deleting the staged copy is best effort. A failure to delete is ignored, and the next
        // stage() of this id overwrites the file anyway.
        module.stagedJar?.let { runCatching { Files.deleteIfExists(it) } }
        logger.info("Disabled ${module.id}")
    }

    /** The versions of [id] kept for rollback. */
    fun storedVersions(id: String): List<StoredVersion> = versions.versions(id)

    /**
     * Swap a running module back to a kept version. The stored jar is copied over the module's
     * jar in the modules directory, so a restart keeps the rollback too.
     *
     * The swap is [reload]'s, not a fresh load: every module that depended on this one is
     * re-enabled against the rolled-back version rather than left pointed at the one being
     * reverted from.
     *
     * [version] names which one, by the version string it was stored under (see
     * [storedVersions]). Omitted, it is the version directly before the running one.
     */
    fun rollback(id: String, version: String? = null): Result<LoadedModule> {
        val running = module(id)
            ?: return Result.failure(IllegalArgumentException("No module '$id' is loaded"))
        // With no version given, "previous" is relative to the running descriptor's version, not
        // to the newest one kept.
        val stored = (if (version != null) versions.find(id, version) else versions.previous(id, running.descriptor.version))
            ?: return Result.failure(
                IllegalStateException(
                    if (version == null) "No earlier version of '$id' was kept"
                    else "No stored version '$version' of '$id'",
                ),
            )

        val installed = running.jar
            ?: return Result.failure(IllegalStateException("'$id' is a trial module, which keeps no versions"))
        // The rolled-back jar keeps the installed file's name, so findJar and moduleForJar still
        // find it.
        val target = modulesDir.resolve(installed.fileName)

        return try {
            // The copy happens before the swap. If the copy throws, nothing has been disabled. If
            // the swap then fails, the modules directory still holds the copied jar.
            Files.copy(stored.jar, target, StandardCopyOption.REPLACE_EXISTING)
            val (result, old) = performSwap(id, target)
            verifyUnloaded(id, old)
            result
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Capture what a module is carrying before it is bounced. */
    private fun exportState(module: LoadedModule): Map<String, String> {
        val stateful = module.instance as? StatefulModule ?: return emptyMap()
        return try {
            stateful.exportState()
        } catch (t: Throwable) {
            // State carry-over is a convenience, not a contract. A module whose export throws has a
            // bug, but refusing to swap it for that would make the bug worse.
            logger.error("${module.id} failed to export its state - swapping without it", t)
            emptyMap()
        }
    }

    private fun importState(module: LoadedModule, state: Map<String, String>) {
        // With nothing carried, importState is not called at all.
        if (state.isEmpty()) return
        val stateful = module.instance as? StatefulModule ?: return
        try {
            stateful.importState(state)
            logger.debug("Carried ${state.size} state entr(ies) into ${module.id}")
        } catch (t: Throwable) {
            logger.error("${module.id} failed to import its carried state", t)
        }
    }

    // Direct and indirect dependants are returned, in enable order; a dependency is enabled before
    // its dependants, so one pass finds them all.
    private fun dependantsOf(vararg id: String): List<LoadedModule> {
        val ids = mutableSetOf(*id)
        return enableOrder.mapNotNull { module(it) }.filter { m -> m.descriptor.depends.any { it in ids }.also { if (it) ids += m.id } }
    }

    /** Throws with a single-line reason if the descriptor cannot be loaded on this node. */
    private fun validate(descriptor: ModuleDescriptor) {
        // The API version must match exactly. Both older and newer API versions are refused.
        require(descriptor.api == API_VERSION) {
            "built against API ${descriptor.api}, this runtime provides $API_VERSION"
        }
        // An empty platform list means "runs anywhere".
        if (descriptor.platforms.isNotEmpty()) {
            require(platformId in descriptor.platforms) {
                "supports ${descriptor.platforms.joinToString(", ")} but this node runs $platformId"
            }
        }
        // A module that declares `license = "..."` only loads where that id is entitled. The check
        // runs against the descriptor, before the module's own code is loaded or constructed.
        descriptor.license?.let { required ->
            require(entitled(required)) {
                "needs a license for '$required', which this node's key does not cover. Run /lat license"
            }
        }
    }

    /** Module jars at the top level of the modules directory. */
    private fun jars(): List<Path> = Files.list(modulesDir).use { stream ->
        stream.asSequence()
            .filter { it.extension.equals("jar", ignoreCase = true) }
            .toList()
    }

    // Every jar's descriptor is read. Unreadable jars count as no match, and the first match is
    // taken in Files.list order.
    private fun findJar(id: String): Path? = jars().firstOrNull { jar ->
        runCatching { ModuleDescriptorReader.read(jar).id == id }.getOrDefault(false)
    }

    private fun stage(id: String, jar: Path): Path {
        Files.createDirectories(stagingDir)
        // Staged files are named by module id, so one id always maps to one staged path.
        val target = stagingDir.resolve("$id.jar")
        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    private fun closeQuietly(classLoader: ModuleClassLoader) {
        try {
            classLoader.close()
        } catch (e: Exception) {
            logger.warn("Could not close the classloader for ${classLoader.moduleId}", e)
        }
    }

    private fun rootMessage(t: Throwable): String {
        // Reports the innermost cause, because construction and enable failures usually arrive
        // wrapped. For example, an exception thrown inside the module's constructor reaches here
        // inside the reflection wrapper from newInstance, and this returns the module's own
        // message, or the exception's simple class name when that message is null.
        val root = generateSequence(t) { it.cause }.last()
        return root.message ?: root.javaClass.simpleName
    }
}

package net.seldario.lattice.core.module

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.name

import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.module.ModuleDescriptor

/**
 * Keeps copies of module jars, per module, so there is something to roll
 * back to.
 */
class VersionStore(

    /** Where kept versions live. */
    private val root: Path,

    /** How many versions to keep per module. Older copies are deleted. */
    private val keep: Int,
    private val logger: LatticeLogger,
) {

    fun store(descriptor: ModuleDescriptor, jar: Path) {
        // A keep of zero or less turns storing off entirely, so no copy is made and nothing is
        // pruned.
        if (keep <= 0) return
        try {
            val directory = directory(descriptor.id)
            Files.createDirectories(directory)
            // The name is the version plus a millisecond stamp, so storing the same version twice
            // keeps two copies rather than overwriting one.
            val target = directory.resolve("${descriptor.version}-${System.currentTimeMillis()}.jar")
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING)
            prune(descriptor.id)
        } catch (error: Exception) {
            // Failing to keep a copy is logged and never stops the caller.
            logger.error("Could not keep a copy of ${descriptor.id} ${descriptor.version}", error)
        }
    }

    /** The versions kept for a module, newest first. */
    fun versions(moduleId: String): List<StoredVersion> {
        val directory = directory(moduleId)
        if (!Files.isDirectory(directory)) return emptyList()
        // Jars whose name has no numeric stamp after the last '-' are skipped.
        return Files.list(directory).use { entries ->
            entries.toList()
                .filter { it.name.endsWith(".jar") }
                .mapNotNull { path ->
                    val stamp = path.name.removeSuffix(".jar").substringAfterLast('-').toLongOrNull()
                        ?: return@mapNotNull null
                    // The split is at the last '-', so a version such as "1.2-beta" still parses:
                    // "1.2-beta-1700" gives version "1.2-beta", stamp 1700.
                    val version = path.name.removeSuffix(".jar").substringBeforeLast('-')
                    StoredVersion(moduleId, version, stamp, path)
                }
                .sortedByDescending { it.storedAtMillis }
        }
    }

    /**
     * The version to roll back to: the newest kept one that is not the version currently
     * running. Null when there is none.
     */
    fun previous(moduleId: String, runningVersion: String): StoredVersion? {
        val stored = versions(moduleId)
        // If stored holds 1.3, 1.3 again (kept at a restart) then 1.2 and 1.3 is running, this
        // returns 1.2. If 1.3 is the only version kept, it returns null.
        return stored.firstOrNull { it.version != runningVersion }
    }

    /** Finds a specific kept version by its version string. */
    fun find(moduleId: String, version: String): StoredVersion? =
        versions(moduleId).firstOrNull { it.version == version }

    private fun prune(moduleId: String) {
        // Keeps the newest keep copies. A failed delete is ignored, so that copy is dropped on a
        // later prune instead.
        versions(moduleId).drop(keep).forEach { stale -> runCatching { Files.deleteIfExists(stale.jar) } }
    }

    private fun directory(moduleId: String): Path = root.resolve(moduleId)
}

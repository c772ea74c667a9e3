package net.seldario.lattice.core.module

import java.nio.file.Path
import java.time.Instant

/**
 * One stored copy of a module jar, with the time it was stored.
 */
data class StoredVersion(
    val moduleId: String,
    val version: String,
    val storedAtMillis: Long,
    val jar: Path,
) {
    /**
     * Shows the version with the storage time as an ISO-8601 UTC instant.
     */
    override fun toString(): String = "$version (${Instant.ofEpochMilli(storedAtMillis)})"
}

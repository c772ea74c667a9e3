/*
 * Maps the server edition's smaller config, holding only license, storage and watch, onto the full
 * NodeSettings type.
 */
package net.seldario.lattice.core.node

import net.seldario.lattice.api.config.Comment
import net.seldario.lattice.api.config.ConfigFile

/** Reduced settings for the server edition; [toNodeSettings] fills in the rest with defaults. */
@ConfigFile(name = "lattice")
@Comment(
    "Lattice settings. Each module is configured in its own file under config/.",
    "Keys you delete return to the default shown here."
)
/**
 * Storage here defaults to sqlite, while a bare StorageSettings() defaults to memory.
 */
data class ServerEditionSettings(
    val license: LicenseSettings = LicenseSettings(),
    val storage: StorageSettings = StorageSettings(backend = "sqlite"),
    val watch: WatchSettings = WatchSettings(),
) {
    /**
     * Pins nodeId to "server", and leaves group "default", region "local", mesh, metrics and
     * modules at their NodeSettings defaults.
     */
    fun toNodeSettings() = NodeSettings(
        nodeId = "server",
        storage = this.storage,
        watch = this.watch,
        license = this.license
    )
}

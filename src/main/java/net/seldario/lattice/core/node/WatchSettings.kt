package net.seldario.lattice.core.node

import net.seldario.lattice.api.config.Comment

/**
 * Whether the node watches its own files.
 */
data class WatchSettings(
    @Comment(
        "Reload a module's config when its file changes on disk, without /lat reload.",
        "Edits are debounced, so a half-written file is not read."
    )
    val config: Boolean = true,

    @Comment(
        "Load, swap or disable a module when its jar appears, changes or is removed.",
        "Turn this off if jars are copied into place by a process that writes them slowly",
        "and you would rather swap by hand with /lat reload."
    )
    val modules: Boolean = true
)

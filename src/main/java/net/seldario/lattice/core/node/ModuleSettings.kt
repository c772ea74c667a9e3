/*
 * Holds module versioning options in a data class, where keepVersions sets how many earlier jars
 * of each module are kept, three by default.
 */
package net.seldario.lattice.core.node

import net.seldario.lattice.api.config.Comment

data class ModuleSettings(
    @Comment("How many previous jars of each module to keep, for /lat rollback.",
        "Hot-swap makes deploying a broken build as easy as deploying a good one, and",
        "this is the way back. Set to 0 to keep none.")
    val keepVersions: Int = 3,
)

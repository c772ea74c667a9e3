/*
 * Holds the single license key setting, with its guidance attached through the config Comment
 * annotation.
 */
package net.seldario.lattice.core.node

import net.seldario.lattice.api.config.Comment

data class LicenseSettings(
    @Comment(
        "Your Lattice license key, from the license dashboard.",
        "Only paid modules need it. Core and free modules load without one.",
    )
    val key: String = "",
)

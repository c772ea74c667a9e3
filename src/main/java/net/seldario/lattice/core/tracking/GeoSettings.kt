/*
 * Declares the geolocation settings: an on/off switch and the path of the database file.
 */
package net.seldario.lattice.core.tracking

import net.seldario.lattice.api.config.Comment

/**
 * With no arguments, enabled is false and databaseFile names a City database inside the geoip
 * folder.
 */
data class GeoSettings(
    @Comment("Off unless you have a MaxMind database file to point at.")
    val enabled: Boolean = false,
    @Comment(
        "Path to a MaxMind .mmdb file, relative to the Lattice data folder.",
        "GeoLite2-City.mmdb gives country and city; GeoLite2-Country.mmdb gives country only.",
    )
    val databaseFile: String = "geoip/GeoLite2-City.mmdb",
)

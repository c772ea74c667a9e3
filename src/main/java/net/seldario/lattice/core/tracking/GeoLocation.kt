package net.seldario.lattice.core.tracking

/** Where an address geolocates to. Fields are null when unknown. */
data class GeoLocation(val country: String? = null, val city: String? = null)

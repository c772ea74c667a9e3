package net.seldario.lattice.core.tracking

/** Resolves nothing; stands in when no geo database can be used. */
internal object NoGeoResolver : GeoResolver {
    /**
     * Every lookup returns an empty location, and close() does nothing.
     */
    override fun locate(address: String) = GeoLocation()
}

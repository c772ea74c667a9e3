package net.seldario.lattice.core.tracking

/**
 * Resolves a network address to a location, entirely offline. Never throws: an
 * address it cannot place yields [GeoLocation] with no fields set.
 */
interface GeoResolver : AutoCloseable {
    /**
     * Implementations must not throw; an unplaceable address returns an empty GeoLocation instead.
     */
    fun locate(address: String): GeoLocation

    /**
     * Empty by default, so a resolver that holds no resource needs no cleanup.
     */
    override fun close() {}
}

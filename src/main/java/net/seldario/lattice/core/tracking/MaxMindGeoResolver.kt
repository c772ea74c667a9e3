package net.seldario.lattice.core.tracking

import com.maxmind.geoip2.DatabaseReader
import net.seldario.lattice.api.log.LatticeLogger
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves addresses against a MaxMind database file read from disk. Nothing is
 * contacted over the network: the database is downloaded separately and pointed
 * to by [GeoSettings.databaseFile].
 */
internal class MaxMindGeoResolver private constructor(private val reader: DatabaseReader) : GeoResolver {

    override fun locate(address: String): GeoLocation = try {
        // tryCity returns an empty Optional instead of throwing when the address has no record. A
        // Country database cannot answer a city query, so that case falls through to the catch.
        val response = reader.tryCity(InetAddress.getByName(address)).orElse(null)
        if (response == null) {
            GeoLocation()
        } else {
            GeoLocation(
                country = response.country?.isoCode,
                city = response.city?.name,
            )
        }
    } catch (e: Exception) {
        // A host name that will not resolve, or a database of the wrong type, ends here and yields
        // an empty location, keeping the never-throws promise.
        GeoLocation()
    }

    override fun close() = reader.close()

    companion object {
        /** Opens [file] for lookups, or returns [NoGeoResolver] if it cannot help. */
        fun open(file: Path, logger: LatticeLogger): GeoResolver {
            // A missing file is logged as a warning, not an error, since the setup is simply
            // incomplete.
            if (!Files.exists(file)) {
                logger.warn(
                    "Geo lookup is on but $file does not exist. Download a MaxMind GeoLite2 " +
                        "database and put it there, or set tracking geo.enabled to false.",
                )
                // Callers receive a working resolver either way and never have to handle null.
                return NoGeoResolver
            }
            return try {
                MaxMindGeoResolver(DatabaseReader.Builder(file.toFile()).build())
            } catch (e: Exception) {
                logger.error("Could not open the geo database at $file - lookup is disabled", e)
                NoGeoResolver
            }
        }
    }
}

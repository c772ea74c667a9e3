package net.seldario.lattice.api.tracking

import java.util.UUID

/**
 * The assembled identity document for one player.
 *
 * @property uuid the player's UUID, if known.
 * @property name the most recently seen name.
 * @property firstSeenMillis epoch millis of the first recorded connection.
 * @property lastSeenMillis epoch millis of the most recent connection.
 * @property sessions total connections recorded.
 * @property playtimeMillis accumulated session time.
 * @property knownNames every username used.
 * @property knownAddresses every address used.
 * @property knownCountries every resolved country code.
 * @property lastAuthenticated whether the most recent connection was authenticated.
 */
data class PlayerIdentity(
    val uuid: UUID? = null,
    val name: String = "",
    val firstSeenMillis: Long = 0L,
    val lastSeenMillis: Long = 0L,
    val sessions: Int = 0,
    val playtimeMillis: Long = 0L,
    val knownNames: List<String> = emptyList(),
    val knownAddresses: List<String> = emptyList(),
    val knownCountries: List<String> = emptyList(),
    val lastAuthenticated: Boolean = false,
)

/*
 * Every parameter has a default, so `TrackingSettings()` alone yields a complete tracking
 * configuration. The class annotations name the config file and give its header text, and each
 * constructor parameter carries its own `@Comment` lines. Geo lookup options live in a nested
 * `GeoSettings` value. Address storage is picked from the `AddressMode` enum. Retention, purge and
 * flush intervals are typed `kotlin.time` `Duration` values rather than bare numbers.
 */
package net.seldario.lattice.core.tracking

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import net.seldario.lattice.api.config.Comment
import net.seldario.lattice.api.config.ConfigFile

/**
 * The `tracking` name is given here, apart from the class name, so renaming the class leaves the
 * file name as it is.
 */
@ConfigFile(name = "tracking")
@Comment(
    lines = [
        "What this node records about players, and for how long.",
        "These settings cover personal data. Check what your jurisdiction requires before",
        "widening them, and tell your players what you keep.",
    ]
)
/**
 * As a data class it has `equals` and `copy`, so one setting can change through `copy(recordChat =
 * true)` while every other value stays. With the defaults, events last 30 days and sessions 90.
 * Purging runs every 6 hours, so an expired record can stay up to about 6 hours past its limit.
 */
data class TrackingSettings(
    @Comment(lines = ["Turn tracking off entirely. Sessions, events and identities stop being written."])
    val enabled: Boolean = true,
    @Comment(
        lines = [
            "How addresses are stored:",
            "  plain  - as seen. Needed to match alt accounts by address.",
            "  hashed - salted SHA-256. Still matches accounts to each other, but is not an address.",
            "  none   - not stored at all.",
        ]
    )
    val addressMode: AddressMode = AddressMode.HASHED,
    @Comment(
        lines = [
            "Salt for hashed addresses. Change it and previous hashes no longer match.",
            "Keep it secret: without it, hashed addresses can be reversed by guessing.",
        ]
    )
    val addressSalt: String = "change-me",
    @Comment(
        lines = [
            "Set on game servers that sit behind a Lattice proxy.",
            "The proxy then owns the session, and a quit here is recorded as a server switch",
            "rather than as leaving the network.",
        ]
    )
    val behindProxy: Boolean = false,
    @Comment(lines = ["Record chat messages. Off by default - this is the content of what people say."])
    val recordChat: Boolean = false,
    @Comment(lines = ["Record commands. Arguments are included, so this can capture passwords typed into /login."])
    val recordCommands: Boolean = true,
    @Comment(lines = ["Commands never recorded, matched on the first word without the slash."])
    val commandDenyList: List<String> = listOf("login", "register", "changepassword", "l", "reg"),
    @Comment(lines = ["Look up country and city from the address using a local MaxMind database."])
    val geo: GeoSettings = GeoSettings(),
    @Comment(lines = ["How long finished sessions are kept."])
    val retainSessions: Duration = 90.days,
    @Comment(lines = ["How long events are kept. Chat and command records are events."])
    val retainEvents: Duration = 30.days,
    @Comment(lines = ["How often expired records are deleted."])
    val purgeEvery: Duration = 6.hours,
    @Comment(
        lines = [
            "Events buffered in memory before a write. Higher batches more and writes less often.",
            "Buffered events are flushed on shutdown, and on the interval below.",
        ]
    )
    val batchSize: Int = 50,
    @Comment(lines = ["Longest an event waits in the buffer before it is written anyway."])
    val flushEvery: Duration = 10.seconds,
) {
    // Nested in `TrackingSettings`, so other code names it `TrackingSettings.AddressMode`. The
    // `addressMode` property starts at `HASHED`.
    enum class AddressMode { PLAIN, HASHED, NONE }
}

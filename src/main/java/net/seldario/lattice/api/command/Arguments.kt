package net.seldario.lattice.api.command

import java.math.BigDecimal
import java.util.UUID
import kotlin.time.Duration
import net.seldario.lattice.api.player.PlayerRef

/** Reads argument [index], or fails with “Missing <name>.” */
fun CommandContext.string(index: Int, name: String = "argument"): String =
    arg(index) ?: throw CommandFailure("Missing $name.")

/** Reads a whole number, or fails with a clear “not a whole number”. */
fun CommandContext.int(index: Int, name: String = "number"): Int =
    intOrNull(index) ?: throw CommandFailure("'${arg(index) ?: ""}' is not a whole number - $name must be something like 10.")

/**
 * This fails with the same message for a missing argument as for a malformed one.
 */
fun CommandContext.long(index: Int, name: String = "number"): Long =
    longOrNull(index) ?: throw CommandFailure("'${arg(index) ?: ""}' is not a whole number - $name must be something like 10.")

fun CommandContext.double(index: Int, name: String = "number"): Double =
    doubleOrNull(index) ?: throw CommandFailure("'${arg(index) ?: ""}' is not a number - $name must be something like 10.5.")

/** Reads a money amount as [BigDecimal] (never lossy floating point). */
fun CommandContext.decimal(index: Int, name: String = "amount"): BigDecimal =
    decimalOrNull(index) ?: throw CommandFailure("'${arg(index) ?: ""}' is not an amount - $name must be something like 100 or 99.50.")

/** Reads an on/off style argument: true/false/yes/no/on/off/enable/disable. */
fun CommandContext.boolean(index: Int, name: String = "yes or no"): Boolean =
    booleanOrNull(index) ?: throw CommandFailure("'${arg(index) ?: ""}' is not $name - use true or false.")

fun CommandContext.uuid(index: Int, name: String = "uuid"): UUID =
    uuidOrNull(index) ?: throw CommandFailure("'${arg(index) ?: ""}' is not a $name.")

/** Parses durations like `90`, `30s`, `10m`, `2h`, `7d` (bare number = seconds). */
fun CommandContext.duration(index: Int, name: String = "duration"): Duration =
    durationOrNull(index)
        ?: throw CommandFailure("'${arg(index) ?: ""}' is not a $name - use something like 30s, 10m, 2h or 7d.")

/** Reads a case-insensitive [Enum] value. */
inline fun <reified T : Enum<T>> CommandContext.enum(index: Int, name: String = "option"): T =
    enumOrNull<T>(index)
        ?: throw CommandFailure(
            "'${arg(index) ?: ""}' is not a valid $name - choose one of " +
                enumValues<T>().joinToString(", ") { it.name.lowercase() } + ".",
        )

/**
 * Reads the argument as the name (or uuid) of an **online** player.
 * Fails politely if the player isn't online.
 */
fun CommandContext.player(index: Int, name: String = "player"): PlayerRef =
    playerOrNull(index)
        ?: throw CommandFailure("'${arg(index) ?: ""}' is not online - check the $name's name.")

/**
 * Joins every argument from [from] to the end - for free-text arguments.
 * Fails if there is no text at all.
 */
fun CommandContext.text(from: Int, name: String = "message"): String =
    rest(from).also { if (it.isBlank()) throw CommandFailure("Missing $name.") }

// --- nullable variants ---------------------------------------------

fun CommandContext.intOrNull(index: Int): Int? = arg(index)?.toIntOrNull()

/**
 * Values outside the Long range yield null instead of overflowing.
 */
fun CommandContext.longOrNull(index: Int): Long? = arg(index)?.toLongOrNull()

fun CommandContext.doubleOrNull(index: Int): Double? = arg(index)?.toDoubleOrNull()

/**
 * BigDecimal keeps the exact typed digits, so "99.50" stays 99.50; text it cannot parse yields
 * null instead of throwing.
 */
fun CommandContext.decimalOrNull(index: Int): BigDecimal? =
    arg(index)?.let { runCatching { BigDecimal(it) }.getOrNull() }

/**
 * The input is lower-cased first, so "YES" and "Off" are accepted; anything outside these words
 * yields null.
 */
fun CommandContext.booleanOrNull(index: Int): Boolean? = when (arg(index)?.lowercase()) {
    "true", "yes", "on", "enable", "enabled" -> true
    "false", "no", "off", "disable", "disabled" -> false
    else -> null
}

fun CommandContext.uuidOrNull(index: Int): UUID? = arg(index)?.let { runCatching { UUID.fromString(it) }.getOrNull() }

fun CommandContext.durationOrNull(index: Int): Duration? {
    val raw = arg(index)?.trim()?.lowercase() ?: return null
    val bare = raw.toLongOrNull()
    // A bare number counts as seconds, so "90" parses as "90s", which is 1m30s.
    if (bare != null) return Duration.parse("${bare}s")
    // This drops the unit letter; a value with no digits before it, such as "m", or a multi-letter
    // unit such as "10min", yields null here.
    val value = raw.dropLast(1).toLongOrNull() ?: return null
    return when (raw.last()) {
        's' -> Duration.parse("${value}s")
        'm' -> Duration.parse("${value}m")
        'h' -> Duration.parse("${value}h")
        'd' -> Duration.parse("${value}d")
        'w' -> Duration.parse("${value * 7}d")
        else -> null
    }
}

inline fun <reified T : Enum<T>> CommandContext.enumOrNull(index: Int): T? {
    val raw = arg(index) ?: return null
    // Matching ignores case, so "red" selects RED. Enum names that differ only by case resolve to
    // the first one declared.
    return enumValues<T>().firstOrNull { it.name.equals(raw, ignoreCase = true) }
}

fun CommandContext.playerOrNull(index: Int): PlayerRef? {
    val raw = arg(index) ?: return null
    // This throws instead of returning null, so even the nullable variant fails when there is no
    // running server.
    val players = node?.host?.players
        ?: throw CommandFailure("This command cannot look players up here - it needs a running server.")
    // A uuid is tried before the name, but only when it matches an online player; otherwise the
    // same raw text falls through to a name lookup.
    uuidOrNull(index)?.let { players.find(it)?.let { ref -> return ref } }
    return players.find(raw)
}

/** The executing sender if it is a player - fails for console, for commands meant for players. */
fun CommandContext.senderAsPlayer(): PlayerRef {
    val uuid = actor.uuid ?: throw CommandFailure("Only a player can use that.")
    val node = node ?: throw CommandFailure("This command needs a running server.")
    // A sender with a uuid who is not found online gets the same message as the console.
    return node.host.players.find(uuid) ?: throw CommandFailure("Only a player can use that.")
}

/*
 * Builds the /track command tree, which reads what a Tracker holds about one player and replies
 * with themed lines. Each handler first turns its first argument into a UUID through resolve,
 * which fails the command with CommandFailure when nothing matches. It then queries the tracker
 * and formats the result through theme.line or theme.render. The bare command prints an identity
 * summary, sessions lists at most ten sessions, and events lists at most twenty events, optionally
 * filtered by type. The class keeps no state beyond its two dependencies, so build can be called
 * whenever a fresh Command is needed.
 */
package net.seldario.lattice.core.node

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.command.CommandFailure
import net.seldario.lattice.api.text.Theme
import net.seldario.lattice.api.text.Tone
import net.seldario.lattice.api.tracking.TrackedSession
import net.seldario.lattice.api.tracking.Tracker

/**
 * `/track`: looks up what the tracker has recorded about a player.
 */
class TrackingCommand(
    private val tracker: Tracker,
    private val theme: Theme
) {

    fun build(): Command {
        val track = Command(
            name = "track",
            permission = PERMISSION,
            description = "Look up what has been recorded about a player",
            usage = "<player> [sessions|events]"
        )

        track.executes { ctx ->
            val uuid = resolve(ctx.requireArg(0, "player name or uuid"))
            // summary always returns at least one line, and each line is sent as a separate reply.
            summary(uuid).forEach(ctx::reply)
        }

        track.sub("sessions", permission = PERMISSION, usage = "<player>") { ctx ->
            val uuid = resolve(ctx.requireArg(0, "player name or uuid"))
            // At most ten sessions are asked for, and they are printed in the order the tracker
            // returns them.
            val sessions = tracker.sessions(uuid, limit = 10)

            if (sessions.isEmpty()) {
                ctx.reply(theme.line(Tone.INFO, "No sessions recorded for $uuid."))
            } else {
                ctx.reply(theme.line(Tone.INFO, "Sessions for $uuid, newest first:"))
                sessions.forEach { ctx.reply(theme.render("<muted>  ${describe(it)}")) }
            }
        }

        track.sub("events", permission = PERMISSION, usage = "<player> [type]") { ctx ->
            val uuid = resolve(ctx.requireArg(0, "player name or uuid"))
            // The optional second argument is passed straight through to the tracker as the type
            // filter.
            val type = ctx.arg(1)
            val events = tracker.events(uuid, type = type, limit = 20)

            if (events.isEmpty()) {
                ctx.reply(theme.line(Tone.INFO, "No events recorded for $uuid."))
            } else {
                // Event data is flattened with toString and has its '<' escaped, so it prints as
                // literal text rather than being parsed as tags.
                events.forEach { event ->
                    ctx.reply(theme.render(
                        "<muted>  ${time(event.atMillis)} <accent>${event.type}</accent> <muted>${event.data.toString().replace("<", "\\<")}"))
                }
            }
        }

        return track
    }

    private fun summary(uuid: UUID): List<String> {
        // An unknown player gives a single WARN line and skips the live-session lookup.
        val identity = tracker.identity(uuid) ?: return listOf(
            theme.line(Tone.WARN, "Nothing recorded for $uuid."))

        return buildList {
            add(theme.render("<accent><bold>${identity.name}</bold> <muted>($uuid)"))
            add(theme.render(
                "<muted>  First seen <body>${time(identity.firstSeenMillis)}" +
                    "<muted>, last seen <body>${time(identity.lastSeenMillis)}"
            ))
            add(theme.render(
                "<muted>  <accent>${identity.sessions}</accent> session(s), " +
                    "<accent>${humanise(identity.playtimeMillis)}</accent> played"
            ))
            add(theme.render("<muted>  Account verified with Mojang on last join: <body>${identity.lastAuthenticated}"))

            // The current name already heads the summary, so the list is shown only when there is
            // more than one name.
            if (identity.knownNames.size > 1) {
                add(theme.render("<muted>  Names: <body>${identity.knownNames.joinToString(", ")}"))
            }

            if (identity.knownCountries.isNotEmpty()) {
                add(theme.render("<muted>  Countries: <body>${identity.knownCountries.joinToString(", ")}"))
            }

            if (identity.knownAddresses.isNotEmpty()) {
                // Only the first five stored addresses are shown.
                add(theme.render("<muted>  Addresses as stored: <body>${identity.knownAddresses.take(5).joinToString(", ")}"))
            }

            // Only an open session counts as online, and a null currentNode prints as "an unknown
            // node".
            tracker.session(uuid)?.takeIf { it.isOpen }?.let { session ->
                add(theme.render("<success>  Online now on <accent>${session.currentNode ?: "an unknown node"}"))
            }
        }
    }

    private fun describe(session: TrackedSession): String {
        // A visit with no duration is still running, e.g. "hub (5m 0s) -> survival (open)".
        val path = session.visits.joinToString(" -> ") { visit ->
            visit.nodeId + (visit.durationMillis?.let { " (${humanise(it)})" } ?: " (open)")
        }

        val duration = session.durationMillis?.let { humanise(it) } ?: "open"
        // Null parts are dropped, so both missing gives an empty string and the location segment
        // is left out.
        val location = listOfNotNull(session.country, session.city).joinToString("/")

        return buildString {
            append(time(session.startedAtMillis))
            append(" | ").append(duration)
            if (location.isNotEmpty()) append(" | ").append(location)
            // The brand is the client's own text, so its tags are escaped, not rendered.
            session.clientBrand?.let { append(" | ").append(it.replace("<", "\\<")) }
            if (path.isNotEmpty()) append(" | ").append(path)
        }
    }

    /** Accepts either a uuid or a name the tracker has seen. */
    private fun resolve(raw: String): UUID =
        raw.runCatching { UUID.fromString(this) }.getOrNull()
            ?: tracker.identityByName(raw)?.uuid
            ?: throw CommandFailure("No record of a player named '$raw'.")

    /**
     * Uses the server's default zone, not the viewer's.
     */
    private fun time(millis: Long): String =
        FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

    /**
     * Shows at most two units, e.g. 3,725,000 ms gives "1h 2m", 125,000 ms gives "2m 5s", and
     * 45,000 ms or zero gives "45s" or "0s".
     */
    private fun humanise(millis: Long): String {
        val duration = Duration.ofMillis(millis)
        return when {
            duration.toHours() > 0 -> "${duration.toHours()}h ${duration.toMinutesPart()}m"
            duration.toMinutes() > 0 -> "${duration.toMinutes()}m ${duration.toSecondsPart()}s"
            else -> "${duration.toSeconds()}s"
        }
    }

    private companion object {
        const val PERMISSION = "lattice.track"
        val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

package net.seldario.lattice.core.placeholder

import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.placeholder.Placeholder
import net.seldario.lattice.api.placeholder.PlaceholderRegistry
import net.seldario.lattice.api.placeholder.PlaceholderSubject
import java.util.concurrent.ConcurrentHashMap

/**
 * The kernel-side [PlaceholderRegistry].
 *
 * Portable modules publish placeholders here. It resolves `%identifier_params%` tokens
 * by running the matching [Placeholder]. An optional [bridge] re-publishes each registration
 * to the host; re-publishing is best-effort and never stops the kernel's own registry working.
 * A throwing placeholder resolves to nothing rather than crashing the render.
 */
class PlaceholderRegistryImpl(
    private val logger: LatticeLogger,
    /**
     * Publishes a placeholder to the host and returns a handle that withdraws it again.
     * When the host supplies none, names are simply resolved within Lattice.
     */
    private val bridge: (Placeholder) -> AutoCloseable = { AutoCloseable {} },
) : PlaceholderRegistry {

    private val placeholders = ConcurrentHashMap<String, Placeholder>()

    override fun register(placeholder: Placeholder): AutoCloseable {
        // Identifiers are case-insensitive: "Player" and "player" share one key, and value()
        // lowercases its lookup the same way.
        val key = placeholder.identifier.lowercase()

        val existing = placeholders.putIfAbsent(key, placeholder)
        // The identity check lets the same instance register again: it gets a fresh handle and is
        // published to the host a second time.
        if (existing != null && existing !== placeholder) {
            logger.warn("Placeholder identifier '$key' is already registered by another module - ignoring the duplicate")
            return AutoCloseable {}
        }

        // Mirror to the host; a failure there is logged and does not stop the registration.
        val hostHandle = try {
            // The placeholder is already in the local map here, so it resolves inside Lattice even
            // if this publish throws.
            bridge(placeholder)
        } catch (ex: Exception) {
            logger.error("Could not publish placeholder '$key' to the host", ex)
            AutoCloseable {}
        }

        return AutoCloseable {
            // The two-argument remove only drops the entry while it still maps to this instance,
            // so a stale handle cannot unregister a newer placeholder.
            placeholders.remove(key, placeholder)
            // Host close failures are swallowed, so the local removal above still stands.
            runCatching { hostHandle.close() }
        }
    }

    override fun registered(): List<Placeholder> = placeholders.values.toList()

    override fun value(identifier: String, parameters: String, subject: PlaceholderSubject?): String? {
        val placeholder = placeholders[identifier.lowercase()] ?: return null
        return try {
            placeholder.resolve(subject, parameters)
        } catch (ex: Exception) {
            logger.error("Placeholder %${identifier}_${parameters}% threw", ex)
            null
        }
    }

    override fun fill(text: String, subject: PlaceholderSubject?): String {
        // If the text has no '%', it cannot hold a token, so the regex is skipped.
        if ('%' !in text) return text
        return PATTERN.replace(text) { match ->
            val body = match.groupValues[1]
            // The identifier ends at the first underscore, so "%player_name_x%" gives identifier
            // "player" and parameters "name_x". An identifier that itself contains '_' is never
            // matched.
            val identifier = body.substringBefore('_')
            val parameters = body.substringAfter('_', missingDelimiterValue = "")
            // Leave the token untouched when nothing answers it, so a missing placeholder is visible.
            value(identifier, parameters, subject) ?: match.value
        }
    }

    private companion object {
        /** Matches a `%identifier_parameters%` token. */
        val PATTERN = Regex("%([A-Za-z0-9_.-]+)%")
    }
}

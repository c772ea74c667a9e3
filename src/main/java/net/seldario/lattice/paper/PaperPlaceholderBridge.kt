package net.seldario.lattice.paper

import me.clip.placeholderapi.expansion.PlaceholderExpansion
import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.placeholder.Placeholder
import net.seldario.lattice.api.placeholder.PlaceholderSubject
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer

/**
 * Registers Lattice [Placeholder]s with PlaceholderAPI when it is installed,
 * and degrades to a no-op when it is not.
 */
class PaperPlaceholderBridge(private val logger: LatticeLogger) {

    /** Whether PlaceholderAPI is present; checked once and cached. */
    private val available: Boolean by lazy {
        // Checked on first use only; if PlaceholderAPI is enabled later, publishing stays a no-op.
        Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")
    }

    /**
     * Registers [placeholder] with PlaceholderAPI.
     *
     * Always returns a usable handle; closing it unregisters the expansion.
     * Registration runs on the main thread, so a call from another thread is
     * scheduled onto it and waited for.
     */
    fun publish(placeholder: Placeholder): AutoCloseable {
        if (!available) {
            logger.debug(
                "PlaceholderAPI is not installed, so %${placeholder.identifier}_...% is available inside Lattice but not to other plugins",
            )
            // The no-op handle lets callers close unconditionally whether or not registration
            // happened.
            return AutoCloseable {}
        }

        if (!Bukkit.isPrimaryThread()) {
            // Scheduling needs a plugin instance; lookup is by the name "Lattice", so a rename
            // would break off-thread publishing.
            val plugin = Bukkit.getPluginManager().getPlugin("Lattice")
            if (plugin == null) {
                logger.warn(
                    "Could not register placeholder '${placeholder.identifier}' with PlaceholderAPI - no Lattice plugin instance to schedule onto the main thread",
                )
                return AutoCloseable {}
            }
            // Blocks the calling thread until the main thread has registered; calling this while
            // the main thread waits on that caller would deadlock.
            return Bukkit
                .getScheduler()
                .callSyncMethod(plugin) { registerNow(placeholder) }
                .get()
        }

        return registerNow(placeholder)
    }

    private fun registerNow(placeholder: Placeholder): AutoCloseable {
        val expansion = Expansion(placeholder)
        return if (expansion.register()) {
            logger.info(
                "Registered %${placeholder.identifier}_...% with PlaceholderAPI (${placeholder.parameters().joinToString(", ")})",
            )
            // The handle unregisters exactly the expansion that was registered.
            AutoCloseable { expansion.unregister() }
        } else {
            logger.warn("PlaceholderAPI refused the expansion '${placeholder.identifier}'")
            AutoCloseable {}
        }
    }

    /** PlaceholderAPI expansion that delegates to a Lattice [Placeholder]. */
    private class Expansion(
        private val placeholder: Placeholder,
    ) : PlaceholderExpansion() {
        override fun getIdentifier(): String = placeholder.identifier

        override fun getAuthor(): String = placeholder.author

        override fun getVersion(): String = placeholder.version

        /** Keeps the expansion registered across PlaceholderAPI reloads. */
        override fun persist(): Boolean = true

        override fun onRequest(
            player: OfflinePlayer?,
            params: String,
        ): String? {
            // A null player is passed through as a null subject, so the placeholder must handle
            // requests without a player.
            val subject = player?.let { subject(it) }
            return placeholder.resolve(subject, params)
        }

        private fun subject(player: OfflinePlayer) =
            PlaceholderSubject(
                uuid = player.uniqueId,
                name = player.name ?: player.uniqueId.toString(),
                isOnline = player.isOnline,
            )
    }
}

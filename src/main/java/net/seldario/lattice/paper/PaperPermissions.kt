package net.seldario.lattice.paper

import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.api.permission.Permissions
import org.bukkit.Bukkit
import java.util.UUID

/**
 * [Permissions] that reads ranks, prefixes, suffixes and weights from LuckPerms
 * when it is installed; permission checks go through the host's own
 * `hasPermission`.
 *
 * LuckPerms is reached reflectively, so there is no compile-time dependency on
 * its API.
 */
class PaperPermissions(private val logger: LatticeLogger) : Permissions {

    /**
     * The LuckPerms API, when it is present and reachable.
     *
     * Resolved once and cached; a null result is cached too.
     */
    private val luckPerms: Any? by lazy {
        // When LuckPerms is not enabled at first access, the cached null keeps every lookup on the
        // host fallback.
        if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            null
        } else {
            try {
                val provider = Class.forName("net.luckperms.api.LuckPermsProvider")
                provider.getMethod("get").invoke(null).also {
                    logger.info("Permissions are provided by LuckPerms")
                }
            } catch (cause: Exception) {
                // A reflection failure is logged once and cached as null, so later calls fall back
                // silently.
                logger.warn("LuckPerms is installed but its API could not be reached", cause)
                null
            }
        }
    }

    override val provider: String
        get() = if (luckPerms != null) "luckperms" else "host"

    override fun rank(uuid: UUID): String {
        // Users that LuckPerms has not loaded, or any failed reflective call, report "default".
        val user = user(uuid) ?: return "default"
        return call(user, "getPrimaryGroup")?.toString() ?: "default"
    }

    override fun prefix(uuid: UUID): String =
        metaValue(uuid, "getPrefix").orEmpty()

    override fun suffix(uuid: UUID): String =
        metaValue(uuid, "getSuffix").orEmpty()

    override fun weight(uuid: UUID): Int {
        val user = user(uuid) ?: return 0
        val group = call(user, "getPrimaryGroup")?.toString() ?: return 0
        // Safe to assert: user() returned non-null only because the API is present.
        val api = luckPerms!!
        val groups = call(api, "getGroupManager") ?: return 0
        // getGroup needs an explicit String parameter type, so the generic no-argument call helper
        // cannot be used.
        val loaded = groups.javaClass.getMethod("getGroup", String::class.java).invoke(groups, group)
            ?: return 0
        val weight = call(loaded, "getWeight") ?: return 0
        // The weight is an OptionalInt-like value, read through `orElse`.
        return runCatching {
            // Asks for a primitive int parameter; a boxed Integer lookup would not find orElse. An
            // empty weight yields 0.
            weight.javaClass.getMethod("orElse", Int::class.javaPrimitiveType).invoke(weight, 0) as Int
        }.getOrNull()
            ?: 0
    }

    /**
     * Offline players are denied every permission, even with LuckPerms installed.
     */
    override fun has(uuid: UUID, permission: String): Boolean =
        Bukkit.getPlayer(uuid)?.hasPermission(permission) ?: false

    override fun set(uuid: UUID, permission: String, value: Boolean): Boolean {
        // Writing permissions is not supported by either provider.
        logger.warn("Setting permissions is not supported by the ${provider} provider")
        return false
    }

    private fun user(uuid: UUID): Any? {
        val api = luckPerms ?: return null
        val users = call(api, "getUserManager") ?: return null
        return runCatching {
            users.javaClass.getMethod("getUser", UUID::class.java).invoke(users, uuid)
        }.getOrNull()
    }

    private fun metaValue(uuid: UUID, method: String): String? {
        val user = user(uuid) ?: return null
        val data = call(user, "getCachedData") ?: return null
        val meta = call(data, "getMetaData") ?: return null
        return call(meta, method)?.toString()
    }

    /**
     * Any missing method or thrown exception becomes null, letting callers chain lookups with the
     * elvis operator.
     */
    private fun call(target: Any, method: String): Any? =
        runCatching { target.javaClass.getMethod(method).invoke(target) }.getOrNull()
}

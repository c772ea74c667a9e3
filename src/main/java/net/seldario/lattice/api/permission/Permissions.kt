package net.seldario.lattice.api.permission

import java.util.UUID

/**
 * Lattice's permission-and-group read surface, backed by whichever permissions
 * provider is active on the node.
 */
public interface Permissions {
    /** The player's primary group/rank. */
    public fun rank(uuid: UUID): String

    /** The player's display prefix/suffix from their rank. */
    public fun prefix(uuid: UUID): String

    /**
     * Counterpart of prefix, taken from the same rank.
     */
    public fun suffix(uuid: UUID): String

    /** The rank's weight (higher = more senior). */
    public fun weight(uuid: UUID): Int

    /** Whether the player (or their groups) hold [permission]. */
    public fun has(uuid: UUID, permission: String): Boolean

    /**
     * Perform a permission write (grant or revoke [permission]).
     */
    public fun set(uuid: UUID, permission: String, value: Boolean): Boolean

    /** Which permissions provider backs these reads. */
    public val provider: String
}

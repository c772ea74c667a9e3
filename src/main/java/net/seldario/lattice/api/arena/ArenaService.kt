package net.seldario.lattice.api.arena

import java.util.UUID

/**
 * Registry of arena definitions and the instances running from them.
 */
interface ArenaService {
    /** Registers a definition; returns an `AutoCloseable` handle for it. */
    fun define(definition: ArenaDefinition): AutoCloseable
    /**
     * Lists every registered definition; a definition stays listed until the handle returned by
     * define is closed.
     */
    fun definitions(): List<ArenaDefinition>
    /**
     * Null when no definition with this id is registered.
     */
    fun definition(id: String): ArenaDefinition?

    /** All instances, optionally filtered by template. */
    fun instances(definitionId: String? = null): List<ArenaInstance>
    /**
     * Null when no instance has this id.
     */
    fun instance(id: String): ArenaInstance?

    /** Which instance (if any) currently contains this player. */
    fun instanceOf(uuid: UUID): ArenaInstance?

    /** Places the player into an instance of the given definition and returns it. */
    fun join(uuid: UUID, definitionId: String): ArenaInstance
    /** Removes a player from their instance. */
    fun leave(uuid: UUID)

    /** Forces an instance to start. */
    fun forceStart(instanceId: String)
    /**
     * Forces an instance to end.
     */
    fun forceEnd(instanceId: String)
}

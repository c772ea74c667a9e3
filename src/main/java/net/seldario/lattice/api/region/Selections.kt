/*
 * Stores one selection per player in a concurrent map, replacing it with a fresh one when a
 * different world is requested.
 */
package net.seldario.lattice.api.region

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Per-player [Selection] store. */
class Selections {
    private val byPlayer = ConcurrentHashMap<UUID, Selection>()

    fun of(uuid: UUID, world: String): Selection {
        val existing = byPlayer[uuid]
        if (existing != null && existing.world == world) return existing
        val fresh = Selection(world)
        byPlayer[uuid] = fresh
        return fresh
    }

    /**
     * Never creates a selection, unlike of; null when none is stored.
     */
    fun current(uuid: UUID): Selection? = byPlayer[uuid]

    fun clear(uuid: UUID) {
        byPlayer.remove(uuid)
    }
}

package net.seldario.lattice.api.spawn

import java.util.UUID

/** Spawn points, optionally scoped per node. */
interface SpawnService {
    /** The spawn point, or `null` if none is set. */
    fun spawn(): SpawnPoint?

    /** The spawn point for a specific node, or `null` if none is set. */
    fun spawn(nodeId: String): SpawnPoint?

    /** Sets the spawn point. */
    fun setSpawn(point: SpawnPoint)

    /** Sends [uuid] to spawn. Returns whether it succeeded. */
    fun send(uuid: UUID): Boolean
}

package net.seldario.lattice.api.arena

import java.util.UUID

/**
 * All-zero UUID, the default player of the arena events in this package.
 */
internal val ZERO = UUID(0, 0)

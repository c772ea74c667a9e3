package net.seldario.lattice.api.arena

import java.util.UUID

/**
 * All-zero UUID; private to this file and not referenced in the code here.
 */
private val ZERO = UUID(0, 0)

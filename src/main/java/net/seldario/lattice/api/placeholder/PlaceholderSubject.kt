package net.seldario.lattice.api.placeholder

import java.util.UUID

/** Who a placeholder is resolved for. */
public data class PlaceholderSubject(val uuid: UUID?, val name: String, val isOnline: Boolean = false)

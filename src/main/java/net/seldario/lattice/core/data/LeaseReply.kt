package net.seldario.lattice.core.data

/** A reply about a lease: whether it was granted, and its holder. */
data class LeaseReply(val granted: Boolean = true, val holder: String = "")

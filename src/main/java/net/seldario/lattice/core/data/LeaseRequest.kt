package net.seldario.lattice.core.data

/**
 * A request asking a peer to give up [collection]/[id]. Whoever holds it replies
 * with a handover (or a refusal); silence is assent, which keeps a question
 * nobody owns from stalling here.
 */
internal data class LeaseRequest(val collection: String = "", val id: String = "")

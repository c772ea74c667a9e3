package net.seldario.lattice.license

/** Request body for opening a trial of the given modules. */
internal data class TrialOpenRequest(
    val key: String,
    val hwid: String,
    val modules: List<String>,
)

package net.seldario.lattice.license

/**
 * A module offered by a trial. [module] is the module id to request and
 * defaults to [id].
 */
data class TrialModule(
    val id: String,
    val name: String,
    val module: String = id,
    val platforms: List<String> = emptyList(),
    val description: String? = null,
    val art: String? = null,
)

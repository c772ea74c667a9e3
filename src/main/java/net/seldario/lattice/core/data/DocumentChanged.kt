package net.seldario.lattice.core.data

/** A change to one document of a collection; [document] may be null. */
data class DocumentChanged(
    val collection: String = "",
    val id: String = "",
    val document: String? = null,
)

package net.seldario.lattice.core.node

/** The two editions of Lattice. */
enum class Edition { NETWORK, SERVER }

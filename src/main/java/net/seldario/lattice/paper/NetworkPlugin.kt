package net.seldario.lattice.paper

import net.seldario.lattice.core.node.Edition

/** The Network edition of the plugin. */
class NetworkPlugin : LatticePaperPlugin(Edition.NETWORK)

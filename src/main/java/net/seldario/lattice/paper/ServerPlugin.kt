package net.seldario.lattice.paper

import net.seldario.lattice.core.node.Edition

/** The Server edition of the plugin. */
class ServerPlugin : LatticePaperPlugin(Edition.SERVER)

package net.seldario.lattice.api.text

/** Status-line tone — see [Theme.line]. */
enum class Tone { INFO, SUCCESS, WARN, DANGER }

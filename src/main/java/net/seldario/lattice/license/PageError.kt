package net.seldario.lattice.license

/** The categories a page fetch can fail with. */
enum class PageError { NOT_ALLOWED, REJECTED, QUOTA, UNAVAILABLE }

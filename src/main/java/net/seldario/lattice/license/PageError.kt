package net.seldario.lattice.license

/** The categories a page fetch can fail with. */
internal enum class PageError { NOT_ALLOWED, REJECTED, QUOTA, UNAVAILABLE }

package net.seldario.lattice.license

/** A license token that is malformed, wrongly signed or unreadable. */
class InvalidTokenException(message: String, cause: Throwable? = null) : Exception(message, cause)

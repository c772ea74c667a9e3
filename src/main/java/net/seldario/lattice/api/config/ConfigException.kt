package net.seldario.lattice.api.config

/** A config file that cannot be read or does not fit its settings class. */
class ConfigException(message: String, cause: Throwable? = null) : Exception(message, cause)

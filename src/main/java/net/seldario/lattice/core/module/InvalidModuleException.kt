package net.seldario.lattice.core.module

import java.nio.file.Path

/** Thrown when a candidate jar is not a loadable module. */
class InvalidModuleException(file: Path, reason: String, cause: Throwable? = null) :
    Exception("${file.fileName}: $reason", cause)

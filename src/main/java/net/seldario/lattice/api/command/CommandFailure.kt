package net.seldario.lattice.api.command

/** Thrown to abort a command with a message. */
class CommandFailure(message: String) : Exception(message)

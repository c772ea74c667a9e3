package net.seldario.lattice.api.command

/**
 * Registers commands and lists the registered ones.
 */
interface CommandRegistry {
    /**
     * Closing the returned handle is how a registered command is removed.
     */
    fun register(command: Command): AutoCloseable
    fun registered(): List<Command>
}

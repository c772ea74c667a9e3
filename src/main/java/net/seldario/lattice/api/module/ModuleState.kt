package net.seldario.lattice.api.module

/**
 * The lifecycle state of a module.
 */
enum class ModuleState {
    DISCOVERED,

    LOADED,

    ENABLED,

    DISABLED,

    /**
     * A module that could not be brought up ends in this state.
     */
    FAILED,
}

/*
 * Lists the three error cases a RelayResponse can carry in its error field.
 */
package net.seldario.lattice.license

enum class RelayError {
    NOT_ALLOWED,

    QUOTA,

    UNAVAILABLE,
}

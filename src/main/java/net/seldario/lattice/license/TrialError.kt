/*
 * Error codes that a TrialResponse carries in its error field.
 */
package net.seldario.lattice.license

internal enum class TrialError {
    NOT_ALLOWED,
    QUOTA,
    UNAVAILABLE,
}

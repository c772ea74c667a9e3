package net.seldario.lattice.api.economy

import java.math.BigDecimal

/** The outcome of a currency mutation. */
sealed interface TransactionResult {
    /** Applied; carries the resulting [balance]. */
    data class Success(val balance: BigDecimal) : TransactionResult

    /** The [balance] did not cover the [required] amount. */
    data class Insufficient(val balance: BigDecimal, val required: BigDecimal) : TransactionResult {
        /**
         * Amount still missing: required minus balance, so a balance of 3.50 against 5.00 required
         * gives 1.50.
         */
        val shortfall: BigDecimal get() = required.subtract(balance)
    }

    /** The accounts are currently held by [holder], if known. */
    data class Busy(val holder: String?) : TransactionResult

    /** Refused, with the given [reason]. */
    data class Rejected(val reason: String) : TransactionResult
}

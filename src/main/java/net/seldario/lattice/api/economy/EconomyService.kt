package net.seldario.lattice.api.economy

import java.math.BigDecimal
import java.util.UUID

/** Access to currencies and player balances. */
interface EconomyService {
    /**
     * Every currency known to the service; a currency's id is the string the other methods take as
     * their currency argument.
     */
    val currencies: List<Currency>

    fun currency(id: String): Currency?

    fun balance(player: UUID, currency: String): BigDecimal

    /**
     * Maps currency id to the player's balance in that currency.
     */
    fun balances(player: UUID): Map<String, BigDecimal>

    /** Credit [amount] to the player's balance in [currency]. */
    fun deposit(player: UUID, currency: String, amount: BigDecimal): TransactionResult

    /** Debit [amount] from the player's balance in [currency]. */
    fun withdraw(player: UUID, currency: String, amount: BigDecimal): TransactionResult

    /** Set the exact balance. */
    fun set(player: UUID, currency: String, amount: BigDecimal): TransactionResult

    /** Move [amount] of [currency] from one player to another. */
    fun transfer(
        from: UUID,
        to: UUID,
        currency: String,
        amount: BigDecimal
    ): TransactionResult

    /** Top holders of [currency], at most [limit]. */
    fun top(currency: String, limit: Int = 10): List<Holding>

    /**
     * One entry in a top list: the player's id, a display name and their balance in the requested
     * currency.
     */
    data class Holding(val player: UUID, val name: String, val balance: BigDecimal)
}

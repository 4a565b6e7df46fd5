/*
 * Accepts every PaymentItem, so it works as a filter that keeps all items.
 */
package app.payment

import items.PaymentItem

object AlwaysTruePredicate : (PaymentItem) -> Boolean {
    override fun invoke(item: PaymentItem) = true
}

/*
 * Pairs a payment way with its nullable config, the input PaymentMethodCollector takes.
 */
package app.legal

import na.PaymentWaysWidgetHandler.PaymentWay

internal object PairFactory {
    suspend operator fun invoke(a: PaymentWay, b: PaymentMethodConfig?) = Pair(a, b)
}

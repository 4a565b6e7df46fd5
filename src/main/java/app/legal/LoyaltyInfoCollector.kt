/*
 * Rebuilds the payment button from a loyalty card method by remapping the current invoice with a
 * completed effect.
 */
package app.legal

import paymentmethod.PaymentMethodInfo

internal class LoyaltyInfoCollector(
    private val m: InvoiceDetailsViewModel,
) {
    suspend operator fun invoke(loyaltyCardInfo: PaymentMethodInfo) {
        // The invoice and isProcessing come from the reducer's receiver, so they stay as they
        // were.
        m.reduceState {
            m.mapper.map(
                source = invoice,
                screenEffect = ScreenEffect.Completed(Unit),
                paymentButtonState = m.paymentButtonFactory.create(
                    paymentMethodInfo = loyaltyCardInfo,
                ),
                isProcessing = this.isProcessing
            )
        }
    }
}

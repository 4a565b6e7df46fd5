/*
 * Turns a finished invoice details load into screen state: it logs the invoice and loyalty state,
 * then reduces the InvoiceDetailsViewModel state through its mapper with a completed effect and a
 * new payment button.
 */
package app.legal

import app.invoice.InvoiceDetailsModel
import paymentmethod.PaymentMethodInfo

internal class InvoiceLoadCollector(
    private val m: InvoiceDetailsViewModel,
) {
    suspend operator fun invoke(invoiceDetails: InvoiceDetailsModel) {
        m.logger.log {
            "getInvoiceDetails completed: invoice(${invoiceDetails.invoice}) loyaltyInfoState(${invoiceDetails.loyaltyInfoState})"
        }

        // The reducer's receiver supplies isProcessing, so a new load leaves the processing flag
        // as it was.
        m.reduceState {
            m.mapper.map(
                source = invoiceDetails,
                screenEffect = ScreenEffect.Completed(Unit),
                paymentButtonState = m.paymentButtonFactory.create(
                    paymentMethodInfo = when {
                        // Without a card, the button gets NoMethod.
                        invoiceDetails.hasCard -> PaymentMethodInfo.Card(
                            id = invoiceDetails.cardId,
                            label = invoiceDetails.cardMask,
                        )

                        else -> PaymentMethodInfo.NoMethod
                    }
                ),
                isProcessing = this.isProcessing,
            )
        }
    }
}

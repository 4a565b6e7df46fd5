/*
 * Holds the invoice screen's data, including the stored card used to pay.
 */
package app.invoice

import app.dto.PaymentMethod
import invoice.Invoice
import p9.RadarViewModel

/** What the invoice screen shows of an invoice. */
data class InvoiceDetailsModel(
    val invoice: Invoice,
    val invoiceNumber: String,
    val paymentMethods: List<PaymentMethod>,
    val loyaltyInfoState: RadarViewModel?,
    val cardId: String,
    val cardMask: String,
    val isTinyLogoVisible: Boolean,
    val discount: app.payment.Discount? = null,
    val coupons: app.payment.CouponsResult? = null,
) {
    /**
     * An empty cardId means no card is stored, so cardMask is not meaningful.
     */
    val hasCard: Boolean get() = cardId.isNotEmpty()
}

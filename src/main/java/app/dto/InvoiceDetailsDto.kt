package app.dto

import invoice.Invoice
import p9.RadarViewModel

/** An invoice as the sheet loads it: the invoice, the payment methods it offers, its loyalty config, the saved card and the discount. */
data class InvoiceDetailsDto(
    val invoice: Invoice,
    val paymentMethods: List<PaymentMethod>,
    val loyalty: RadarViewModel?,
    val cardId: String?,
    val cardMask: String?,
    val discount: app.payment.Discount? = null,
)

package app.dto

import invoice.Invoice
import p9.RadarViewModel

/** An invoice as the sheet loads it: the invoice, the payment methods it offers, its loyalty config, the saved card, the discount and its coupons. */
data class InvoiceDetailsDto(
    val invoice: Invoice,
    val paymentMethods: List<PaymentMethod>,
    val loyalty: RadarViewModel?,
    val cardId: String?,
    val cardMask: String?,
    val discount: app.payment.Discount? = null,
    /** The discount's coupons and bonuses as the sheet offers them (CouponsBonusesMapper). */
    val coupons: app.payment.CouponsResult? = null,
)

package app.dto

import p9.PaymentWayItem

/** A payment method an invoice offers: its type, id and the label the sheet shows. */
data class PaymentMethod(val type: PaymentWayItem.Type, val paymentMethodId: String, val label: String)

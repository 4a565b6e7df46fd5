package app.invoice

import paymentmethod.PaymentMethodInfo

/** Builds the payment button for the method the sheet pays with. */
class PaymentButtonFactory {
    /** The reducer names the method info, the collectors name it paymentMethodInfo. */
    fun create(info: PaymentMethodInfo = PaymentMethodInfo.NoMethod, paymentMethodInfo: PaymentMethodInfo = info): PaymentButton = PaymentButton(
        text = when (paymentMethodInfo) {
            is PaymentMethodInfo.Card -> if (paymentMethodInfo.orderNumberOrPhone.isEmpty()) "Pay" else "Pay: ${paymentMethodInfo.orderNumberOrPhone}"
            PaymentMethodInfo.NoMethod -> "Choose a payment method"
            PaymentMethodInfo.UnhandledMethod -> "Payment method not supported"
            is PaymentMethodInfo.ErrorDialog -> paymentMethodInfo.message ?: "Payment failed"
        },
        info = paymentMethodInfo,
    )
}

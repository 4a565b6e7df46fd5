package app.payment

import payment.network.PaymentClient

/**
 * Points the payment client at the base URL the current payment state carries
 * (PaymentState.paymentBaseUrl, read through PaymentBaseUrlSelector).
 */
internal class PaymentStateHooks(private val state: () -> PaymentState) : PaymentClient.Hooks {

    override fun prepare(context: PaymentContext) {}

    override fun baseUrl(): String = PaymentBaseUrlSelector(state())
}

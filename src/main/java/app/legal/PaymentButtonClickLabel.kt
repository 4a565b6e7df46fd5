/*
 * Supplies the fixed text naming the payment button click event.
 */
package app.legal

internal object PaymentButtonClickLabel : () -> String {
    override fun invoke(): String = "onPaymentButtonClick"
}

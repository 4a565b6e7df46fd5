/*
 * Wraps a payment status payload as a polling result and passes it to the holder's result
 * callback, if one is set.
 */
package payment.flow

import payment.errors.PaymentPollingResult
import status.PaymentStatusPayload

class ReportPaymentResult(
    private val holder: PaymentFlow.Holder,
    private val result: PaymentStatusPayload,
) : () -> Unit {
    override fun invoke() {
        holder.onResult?.invoke(PaymentPollingResult.WithPaymentStatusPayload(result))
    }
}

/*
 * Lists the outcomes of payment polling that PaymentErrorHandler turns into a finish screen. Each
 * variant except InitialResult carries a long-polling flag, but the handler reads that flag only
 * for WithThrowable.
 */
package payment.errors

import status.PaymentStatusPayload
import purchasepayload.PurchaseStatePayload
import ui.deeplink.PaymentState

sealed class PaymentPollingResult {

    object InitialResult : PaymentPollingResult()

    /**
     * The secondary constructor takes only the state, so isLongPolling stays false.
     */
    data class WithDeeplinkResultState(
        val state: PaymentState,
        val isLongPolling: Boolean = false,
    ) : PaymentPollingResult() {
        /** The outcome of a followed payment, as the return-link screen reports it. */
        constructor(status: ui.deeplink.PaymentResultStatus) : this(status.state)
    }

    data class WithPaymentStatusPayload(
        val payload: PaymentStatusPayload,
        val isLongPolling: Boolean = false,
    ) : PaymentPollingResult()

    /**
     * This is the only variant whose flag defaults to true.
     */
    data class WithPurchaseStatePayload(
        val payload: PurchaseStatePayload,
        val isLongPolling: Boolean = true,
    ) : PaymentPollingResult()

    data class WithThrowable(
        val throwable: Throwable?,
        val isLongPolling: Boolean = false,
    ) : PaymentPollingResult()
}

/*
 * Runs one payment session for the deeplink screen and routes its callbacks into view state and
 * resultSink. Three lambdas go into PollingSession alongside two no-op callbacks. The current flow
 * type then decides whether results are collected from resultHolder's flow or polled directly,
 * both starting from 0.
 */
package ui.deeplink

import payment.errors.PaymentPollingResult as ErrorType
import payment.finish.PaymentFlowType
import payment.flow.NoOpPaymentCallback
import payment.flow.NoOpPaymentCallbackAlt
import payment.flow.PollingCollector
import payments.PaymentStatus
import payments.PaymentStatusPayload
import screen.ScreenType

internal suspend fun DeeplinkViewModel.startPurchaseFlow() {
    val flow = paymentFlow
    // Shows the payload's invoiceId as userMessage; a null payload or id leaves the state
    // unchanged.
    val callback1: (PaymentStatusPayload?) -> Unit = { payload ->
        payload?.invoiceId?.let { id ->
            reduceState { copy(userMessage = id) }
        }
    }
    val callback2: (ErrorType.WithPaymentStatusPayload) -> Unit = { result ->
        val purchaseState = when (result.payload.status) {
            PaymentStatus.SUCCESSFUL -> PaymentResultStatus.SUCCESS
            PaymentStatus.CANCELLED -> PaymentResultStatus.CANCEL
            PaymentStatus.FAILED -> PaymentResultStatus.FAILED
            PaymentStatus.TIMEOUT -> PaymentResultStatus.TIMEOUT
        }
        resultSink.dispatch(ErrorType.WithDeeplinkResultState(purchaseState), ScreenType.NONE, null)
    }
    // Purchase-state results are forwarded unchanged but target the PAYMENT screen.
    val callback3: (ErrorType.WithPurchaseStatePayload) -> Unit = { result ->
        resultSink.dispatch(result, ScreenType.PAYMENT, null)
    }
    val session = flow.PollingSession(
        NoOpPaymentCallback,
        NoOpPaymentCallbackAlt,
        callback1,
        callback2,
        callback3,
        null
    )
    // Purchases wait for results from the holder's flow; other flow types poll directly.
    if (flow.flowTypeProvider.currentType() == PaymentFlowType.PURCHASE) {
        flow.resultHolder.flow().collect(PollingCollector(session, 0))
    } else {
        session.poll(0)
    }
}

/*
 * Closes the payment success screen: it sends a SuccessScreenShown analytics event, hands the view
 * model's pending finish code (possibly null) to the receiver, then closes the route.
 */
package payment.success

import analytics.PaymentAnalyticsEvent

class CloseScreenAction(
    private val viewModel: PaymentSuccessViewModel
) {
    fun close() {
        viewModel.analytics.send(PaymentAnalyticsEvent.SuccessScreenShown)
        viewModel.finishCodeReceiver.receive(viewModel.pendingEvent)
        viewModel.router.close()
    }
}

/*
 * Builds a payment session wired to the view model's events, loading text and error display, then
 * runs it. In PURCHASE mode it collects status updates through a SessionCollector; any other mode
 * calls process once with 0.
 */
package payment.flow2

import events.PurchaseEvents
import kotlinx.coroutines.flow.update
import payment.finish.FinishMode
import payment.flow.NoOpPaymentCallback
import payment.flow.SessionCollector

internal suspend fun purchaseFlow(viewModel: CardRepository) {
    viewModel.paymentFlow
        .let { flow ->
            val session = flow.Session(
                callback = NoOpPaymentCallback,
                onCancel = {
                    viewModel.events
                        .dispatch(events = PurchaseEvents.Cancel(purchaseId = viewModel.purchase.id()))
                },
                { message ->
                    viewModel.state
                        .update {
                            // A null message clears the loading text, because message?.message
                            // yields null.
                            it.copy(loadingUserMessage = message?.message)
                        }
                },
                viewModel::showError,
                viewModel::showError,
                null,
            )

            // Only PURCHASE observes statuses, and collect suspends this function while that
            // collection runs.
            when (flow.config.mode) {
                FinishMode.PURCHASE ->
                    flow.statuses.observe().collect(SessionCollector(session, 0))

                else -> session.process(0)
            }
        }
}

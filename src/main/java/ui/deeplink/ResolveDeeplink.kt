/*
 * Loads invoice details for a deeplink and turns its action into either a purchase flow or a
 * result dispatched to resultSink. After a successful load, the action type picks the branch.
 * Purchase branches launch startPurchaseFlow in viewModelScope without waiting, so this function
 * returns before the purchase ends. If the load fails, its exception is dispatched as a
 * WithThrowable result, whatever the action.
 */
package ui.deeplink

import analytics.DeeplinkEvent
import androidx.lifecycle.viewModelScope
import deeplink.DeeplinkStatus
import kotlinx.coroutines.launch
import payment.errors.PaymentPollingResult as ErrorType
import payments.DeeplinkAction
import screen.ScreenType

internal suspend fun DeeplinkViewModel.resolveDeeplink(
    invoiceId: String,
    action: DeeplinkAction
) {
    val result = loadInvoiceDetailsInteractor.load(invoiceId, force = true)
    if (result.isSuccess) {
        when (action) {
            is DeeplinkAction.Purchase -> viewModelScope.launch { startPurchaseFlow() }
            is DeeplinkAction.Flag -> {
                if (action.startPurchase) {
                    viewModelScope.launch { startPurchaseFlow() }
                } else {
                    // A Flag action without startPurchase is reported as a WithThrowable result
                    // that carries no throwable.
                    resultSink.dispatch(
                        ErrorType.WithThrowable(null, false),
                        ScreenType.NONE,
                        null
                    )
                }
            }

            is DeeplinkAction.Status -> {
                // Unavailable and error statuses both send an analytics event first, then dispatch
                // the status mapped through toDeeplinkResultState().
                when (action.status) {
                    DeeplinkStatus.IMPOSSIBLE_STATUS -> {
                        events.send(DeeplinkEvent.Unavailable)
                        resultSink.dispatch(
                            ErrorType.WithDeeplinkResultState(
                                action.status.toDeeplinkResultState()
                            ),
                            ScreenType.NONE,
                            null
                        )
                    }

                    DeeplinkStatus.SUCCESS_STATUS -> {
                        viewModelScope.launch { startPurchaseFlow() }
                    }

                    DeeplinkStatus.NOT_FOUND_STATUS,
                    DeeplinkStatus.ERROR_STATUS,
                    DeeplinkStatus.FAILED_STATUS -> {
                        events.send(DeeplinkEvent.Error)
                        resultSink.dispatch(
                            ErrorType.WithDeeplinkResultState(
                                action.status.toDeeplinkResultState()
                            ),
                            ScreenType.NONE,
                            null
                        )
                    }
                }
            }

            is DeeplinkAction.Unknown -> {
                // An unknown action logs a warning, then dispatches a WithThrowable result.
                logger.w(UnstableStateMessage)
                val shadowEx = ru.rustore.sdk.billingclient.p1.b_2()
                resultSink.dispatch(ErrorType.WithThrowable(shadowEx, false), ScreenType.NONE, null)
            }
        }
    }
    // exceptionOrNull() is null after a successful load, so this check runs separately from the
    // one above and only dispatches for a failed load.
    val exception = result.exceptionOrNull()
    if (exception != null) {
        val payload = ErrorType.WithThrowable(exception, false)
        resultSink.dispatch(payload, ScreenType.NONE, null)
    }
}

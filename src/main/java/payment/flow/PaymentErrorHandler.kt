/*
 * Handles a failure in the payment flow. For one exception type it first sends an unauthorized
 * event on the flow's event bus. It then reports the throwable in one of two ways. If the holder
 * has a result callback, the callback receives the throwable wrapped as a polling result. If there
 * is none, the router navigates to a result screen with an unhandled form error finish code.
 */
package payment.flow

import app.ui.toErrorDetails
import events.AppEvent
import app.navigation.ScreenResult
import payment.errors.PaymentPollingResult
import paymentmethod.PaymentMethodInfo
import navigation.ScreenState
import navigation.ScreenType

class PaymentErrorHandler(
    private val throwable: Throwable,
    private val flow: PaymentFlow,
    private val holder: PaymentFlow.Holder,
) : () -> Unit {
    override fun invoke() {
        // This check runs before the reporting below and does not depend on it.
        if (throwable is ru.rustore.sdk.billingclient.errors2.ApiException.UnexpectedResponseException) {
            flow.eventBus.send(AppEvent.UnauthorizedException)
        }
        val resultCallback = holder.onResult
        if (resultCallback == null) {
            flow.router.navigate(
                ScreenResult(
                    errorDetails = toErrorDetails(null, throwable),
                    screenState = ScreenState(
                        screenType = ScreenType.DEEPLINK_RESULT,
                        methodInfo = PaymentMethodInfo.UnhandledMethod,
                    ),
                    finishCode = FinishCode.UNHANDLED_FORM_ERROR,
                )
            )
        } else {
            resultCallback(PaymentPollingResult.WithThrowable(throwable, false))
        }
    }
}

/*
 * Turns each PaymentPollingResult variant into a single ScreenResult and passes it to
 * router.navigate. Each ScreenResult carries a screen state, error details, a finish code and the
 * caller's listener. A branch derives a throwable from the variant's data. It then uses the app.ui
 * helpers to turn that throwable into error details and payment-method info, and maps the
 * variant's state or code to a FinishCode. dispatch swaps a null listener for an empty one, so
 * handleError always gets a non-null listener.
 */
package payment.errors

import app.resources.StringIds
import app.ui.isFormError
import app.ui.toErrorDetails
import app.ui.toPaymentMethodInfo
import app.ui.toPaymentThrowable
import navigation.Router
import navigation.ScreenState
import navigation.ScreenType
import payment.flow.FinishCode
import payment.errors.PaymentPollingResult.InitialResult
import payment.errors.PaymentPollingResult.WithDeeplinkResultState
import payment.errors.PaymentPollingResult.WithPaymentStatusPayload
import payment.errors.PaymentPollingResult.WithPurchaseStatePayload
import payment.errors.PaymentPollingResult.WithThrowable
import paymentstatus.PaymentStatusCode
import purchase.PurchaseState
import ru.rustore.sdk.billingclient.errors2.BillingError
import result.ErrorDetails
import app.navigation.ScreenResult
import listener.ResultListener
import ui.deeplink.PaymentState
import paymentmethod.PaymentMethodInfo

internal class PaymentErrorHandler(
    private val router: Router,
) {

    fun handleError(
        error: PaymentPollingResult,
        screen: ScreenType,
        resultListener: ResultListener,
    ) {
        // The when covers all five subclasses of the sealed class, so every result leads to
        // exactly one navigate call.
        when (error) {
            is InitialResult -> {
                // With no throwable and no message, the error details and the method info come
                // only from what the helpers return for nulls.
                val throwable = null
                val message = null
                val errorDetails = toErrorDetails(message, throwable)
                val paymentMethodInfo = toPaymentMethodInfo(throwable)
                val screenState = ScreenState(screen, paymentMethodInfo)
                // Both arms of this expression produce UNHANDLED_FORM_ERROR, so the result of
                // isFormError never changes the finish code. The WithThrowable branch has the same
                // expression.
                router.navigate(
                    ScreenResult(
                        screenState = screenState,
                        errorDetails = errorDetails,
                        finishCode = (if (!isFormError(throwable)) FinishCode.UNHANDLED_FORM_ERROR else null)
                            ?: FinishCode.UNHANDLED_FORM_ERROR,
                        resultListener = resultListener,
                    )
                )
            }
            is WithThrowable -> {
                val throwable = error.throwable
                val isLongPolling = error.isLongPolling
                val message = null
                val errorDetails = toErrorDetails(message, throwable)
                // Long polling ignores the throwable and shows UnhandledMethod. Otherwise the
                // method is derived from the throwable, which may be null.
                val paymentMethodInfo =
                    if (isLongPolling) {
                        PaymentMethodInfo.UnhandledMethod
                    } else {
                        toPaymentMethodInfo(throwable)
                    }
                val screenState = ScreenState(screen, paymentMethodInfo)
                router.navigate(
                    ScreenResult(
                        screenState = screenState,
                        errorDetails = errorDetails,
                        finishCode = (if (!isFormError(throwable)) FinishCode.UNHANDLED_FORM_ERROR else null)
                            ?: FinishCode.UNHANDLED_FORM_ERROR,
                        resultListener = resultListener,
                    )
                )
            }
            is WithDeeplinkResultState -> {
                val state = error.state
                // The finish-code when below has no else, so these five states cover every
                // PaymentState. That means -1 is used only for SUCCESSFUL_PAYMENT.
                val messageId = when (state) {
                    PaymentState.CLOSED_BY_USER -> StringIds.closedByUserMessage
                    PaymentState.UNHANDLED_FORM_ERROR -> StringIds.paymentFailedMessage
                    PaymentState.PAYMENT_TIMEOUT -> StringIds.paymentFailedMessage
                    PaymentState.RESULT_UNKNOWN -> StringIds.resultUnknownMessage
                    else -> -1
                }
                val errorDetails =
                    ErrorDetails.MessageResource(
                        description = null,
                        resourceId = messageId,
                        errorDetails = null,
                    )

                // This branch ignores the screen argument and isLongPolling, and always reports
                // NONE with NoMethod.
                val screenState = ScreenState(ScreenType.NONE, PaymentMethodInfo.NoMethod)
                val finishCode =
                    when (state) {
                        PaymentState.CLOSED_BY_USER -> FinishCode.CLOSED_BY_USER
                        PaymentState.UNHANDLED_FORM_ERROR -> FinishCode.UNHANDLED_FORM_ERROR
                        PaymentState.PAYMENT_TIMEOUT -> FinishCode.PAYMENT_TIMEOUT
                        PaymentState.RESULT_UNKNOWN -> FinishCode.RESULT_UNKNOWN
                        PaymentState.SUCCESSFUL_PAYMENT -> FinishCode.SUCCESSFUL_PAYMENT
                    }

                router.navigate(
                    ScreenResult(
                        screenState = screenState,
                        errorDetails = errorDetails,
                        finishCode = finishCode,
                        resultListener = resultListener,
                    )
                )
            }
            is WithPaymentStatusPayload -> {
                val payload = error.payload
                // The code is turned into a throwable twice, once for the error details and once
                // for the method info. The payload's own message goes into the details.
                val throwable = toPaymentThrowable(payload.code)
                val errorDetails = toErrorDetails(payload.message, throwable)
                val paymentMethodInfo = toPaymentMethodInfo(toPaymentThrowable(payload.code))
                val screenState = ScreenState(screen, paymentMethodInfo)

                // This is exhaustive over the four PaymentStatusCode values. For example, TIMEOUT
                // maps to PAYMENT_TIMEOUT.
                val finishCode =
                    when (payload.code) {
                        PaymentStatusCode.SUCCESSFUL -> FinishCode.SUCCESSFUL_PAYMENT
                        PaymentStatusCode.CLOSED_BY_USER -> FinishCode.CLOSED_BY_USER
                        PaymentStatusCode.UNHANDLED -> FinishCode.UNHANDLED_FORM_ERROR
                        PaymentStatusCode.TIMEOUT -> FinishCode.PAYMENT_TIMEOUT
                    }
                router.navigate(
                    ScreenResult(
                        screenState = screenState,
                        errorDetails = errorDetails,
                        finishCode = finishCode,
                        resultListener = resultListener,
                    )
                )
            }
            is WithPurchaseStatePayload -> {
                val payload = error.payload
                val state = payload.state
                // CHECKING and CHECK_FAILED become a PurchaseCheckingError, and every other state
                // becomes a plain Throwable. The same choice is made again for the error details,
                // which get a separate instance.
                val throwable =
                    when (state) {
                        PurchaseState.CHECKING,
                        PurchaseState.CHECK_FAILED,
                        -> BillingError.PurchaseError.PurchaseCheckingError()
                        else -> Throwable()
                    }
                val paymentMethodInfo = toPaymentMethodInfo(throwable)
                val errorDetails =
                    toErrorDetails(
                        message = payload.message,
                        throwable =
                            when (state) {
                                PurchaseState.CHECKING,
                                PurchaseState.CHECK_FAILED,
                                -> BillingError.PurchaseError.PurchaseCheckingError()
                                else -> Throwable()
                            },
                    )

                // The screen always shows UnhandledMethod, whatever the purchase state.
                val screenState = ScreenState(screen, PaymentMethodInfo.UnhandledMethod)
                // PAID, CONFIRMED and COMPLETED count as success. Any other state, such as
                // CHECK_FAILED, finishes as UNHANDLED_FORM_ERROR.
                val finishCode =
                    when (state) {
                        PurchaseState.PAID,
                        PurchaseState.CONFIRMED,
                        PurchaseState.COMPLETED,
                        -> FinishCode.SUCCESSFUL_PAYMENT
                        else -> FinishCode.UNHANDLED_FORM_ERROR
                    }
                router.navigate(
                    ScreenResult(
                        screenState = screenState,
                        errorDetails = errorDetails,
                        finishCode = finishCode,
                        resultListener = resultListener,
                    )
                )
            }
        }
    }

    /** An outcome as the return-link screen hands it on (with no one to hear the result). */
    fun dispatch(error: PaymentPollingResult, screen: ScreenType, resultListener: ResultListener?) =
        handleError(error, screen, resultListener ?: ResultListener {})
}

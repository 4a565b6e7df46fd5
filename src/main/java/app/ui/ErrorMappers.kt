package app.ui

import paymentmethod.PaymentMethodInfo
import paymentstatus.PaymentStatusCode
import result.ErrorDetails
import ru.rustore.sdk.billingclient.errors2.ApiException
import ru.rustore.sdk.billingclient.errors2.BillingError

/**
 * The error a result screen tells for a failure: the given message, else the server's message,
 * else the throwable's.
 */
fun toErrorDetails(message: String?, throwable: Throwable?): ErrorDetails = ErrorDetails.Text(
    message = message ?: (throwable as? ApiException.HttpErrorException)?.details ?: throwable?.message,
    description = throwable?.let { it::class.java.simpleName },
    errorDetails = (throwable as? BillingError)?.getDescription(),
)

/** Errors the payment form itself reports (declined, cancelled, checking...), as opposed to network or server failures. */
fun isFormError(throwable: Throwable?): Boolean = throwable is BillingError.PurchaseError

/** No failure: no method to show; a form error: a dialog with its message; anything else: unhandled. */
fun toPaymentMethodInfo(throwable: Throwable?): PaymentMethodInfo = when {
    throwable == null -> PaymentMethodInfo.NoMethod
    isFormError(throwable) -> PaymentMethodInfo.ErrorDialog((throwable as BillingError).getUserMessage())
    else -> PaymentMethodInfo.UnhandledMethod
}

/** The failure a payment status stands for; none for a successful payment. */
fun toPaymentThrowable(code: PaymentStatusCode): Throwable? = when (code) {
    PaymentStatusCode.SUCCESSFUL -> null
    PaymentStatusCode.CLOSED_BY_USER -> BillingError.PurchaseError.PaymentCancelledError(null, null, null, null)
    PaymentStatusCode.UNHANDLED -> BillingError.PurchaseError.PaymentError(null, null, null, null)
    PaymentStatusCode.TIMEOUT -> ApiException.ConnectionTimeoutException(null, null)
}

package app.ui

import ru.rustore.sdk.billingclient.errors2.ApiException

/**
 * An error of the payment sheet as the screens show it: the message to show (the given one, else
 * the server's, else the throwable's) and the throwable behind it.
 */
data class PaymentError(
    val message: String?,
    val throwable: Throwable,
)

fun toPaymentError(message: String?, throwable: Throwable): PaymentError =
    PaymentError(message ?: (throwable as? ApiException.HttpErrorException)?.details ?: throwable.message, throwable)

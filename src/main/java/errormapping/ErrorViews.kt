package errormapping

import paymentmethod.PaymentMethodInfo
import result.ErrorDetails

/** The error a result screen tells for a failure (see app.ui.toErrorDetails). */
fun createErrorView(message: String?, throwable: Throwable?): ErrorDetails = app.ui.toErrorDetails(message, throwable)

/** What a screen shows of a failure's payment method (see app.ui.toPaymentMethodInfo). */
fun Throwable?.toView(): PaymentMethodInfo = app.ui.toPaymentMethodInfo(this)

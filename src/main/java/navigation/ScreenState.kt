package navigation

import paymentmethod.PaymentMethodInfo

/** The screen a result goes back to and what it shows of the payment method. */
data class ScreenState(
    val screenType: ScreenType,
    val methodInfo: PaymentMethodInfo,
)

package navigation

import paymentmethod.PaymentMethodInfo

/** The screen a result goes back to and what it shows of the payment method. */
data class ScreenState(
    val screenType: ScreenType,
    val methodInfo: PaymentMethodInfo,
) {
    /** The invoice screen names the method info of an error result errorInfo. */
    constructor(screenType: ScreenType, errorInfo: PaymentMethodInfo, named: Unit = Unit) : this(screenType, errorInfo)
}

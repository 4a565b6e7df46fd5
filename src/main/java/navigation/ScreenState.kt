package navigation

import paymentmethod.PaymentMethodInfo

/** The screen a result goes back to and what it shows of the payment method. */
data class ScreenState(
    val screenType: ScreenType,
    val methodInfo: PaymentMethodInfo,
) {
    /** The screen as the card payment's device check names it: its type and the kind of method it shows (the default: none chosen). */
    constructor(type: ScreenType, paymentMethodKind: PaymentMethodInfo.Kind) : this(type, PaymentMethodInfo.NoMethod)

    companion object {
        /** A screen state as the invoice screen builds an error result's: it names the method info errorInfo. */
        operator fun invoke(screenType: ScreenType, errorInfo: PaymentMethodInfo) = ScreenState(screenType, methodInfo = errorInfo)
    }
}

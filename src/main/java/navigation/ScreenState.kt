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

/**
 * A screen state as the loading screen builds it: its type and the view of the payment method (an
 * error dialog...; none: no method). The view may be null, which keeps this form apart from the constructors.
 */
fun ScreenState(type: ScreenType, view: PaymentMethodInfo?) = ScreenState(type, methodInfo = view ?: PaymentMethodInfo.NoMethod)

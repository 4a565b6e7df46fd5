package navigation

/** The screens of the payment sheet a result can return to (NONE: the sheet closes). */
enum class ScreenType {
    NONE,
    LOADING,
    INVOICE_DETAILS,
    PAYMENT,
    DEEPLINK_RESULT,
}

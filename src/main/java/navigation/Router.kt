package navigation

import app.navigation.ScreenResult

/** Moves the payment sheet to a result screen. */
fun interface Router {
    fun navigate(result: ScreenResult)

    /** Closes the sheet (a router that shows no sheet has nothing to close). */
    fun close() {}

    /** Ends the screen with a result, as the loading screen names it. */
    fun finish(result: ScreenResult) = navigate(result)

    /** Opens a payment page (a bank's or the phone operator's) outside the sheet. */
    fun openRedirect(url: String) {}

    /** Shows a screen of the sheet. */
    fun showScreen(screen: androidx.fragment.app.Fragment) {}

    /** Pays with a saved card, on its screen. */
    fun openBinding(bindingId: String) {}

    fun openExternalMethod(purchaseId: ru.rustore.sdk.pay.model.PurchaseId) {}

    fun openAdditionalMethod(purchaseId: ru.rustore.sdk.pay.model.PurchaseId) {}
}

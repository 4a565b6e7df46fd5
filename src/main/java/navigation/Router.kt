package navigation

import app.navigation.ScreenResult

/** Moves the payment sheet to a result screen. */
fun interface Router {
    fun navigate(result: ScreenResult)

    /** Closes the sheet (a router that shows no sheet has nothing to close). */
    fun close() {}
}

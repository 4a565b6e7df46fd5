package navigation

import app.navigation.ScreenResult

/** Moves the payment sheet to a result screen. */
fun interface Router {
    fun navigate(result: ScreenResult)

    /** Closes the sheet (a router that shows no sheet has nothing to close). */
    fun close() {}

    /** Ends the screen with a result, as the loading screen names it. */
    fun finish(result: ScreenResult) = navigate(result)
}

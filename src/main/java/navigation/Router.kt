package navigation

import app.navigation.ScreenResult

/** Moves the payment sheet to a result screen. */
fun interface Router {
    fun navigate(result: ScreenResult)
}

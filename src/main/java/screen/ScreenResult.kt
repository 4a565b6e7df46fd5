package screen

import navigation.ScreenState
import payment.flow.FinishCode
import result.ErrorDetails

/** A result as the loading screen builds it: the error's view, the screen it returns to, the finish code. */
fun ScreenResult(view: ErrorDetails?, screenState: ScreenState, finishCode: FinishCode) =
    app.navigation.ScreenResult(screenState, view, finishCode)

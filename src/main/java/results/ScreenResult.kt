package results

import app.navigation.ScreenResult
import navigation.ScreenState
import payment.flow.FinishCode
import result.ErrorDetails

/** A result as the card payment's device check builds it: the error, the screen to fall back to, the finish code. */
fun ScreenResult(error: ErrorDetails?, fallbackScreen: ScreenState, resultCode: FinishCode) =
    ScreenResult(fallbackScreen, error, resultCode)

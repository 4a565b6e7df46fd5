package app.navigation

import listener.ResultListener
import navigation.ScreenState
import payment.flow.FinishCode
import result.ErrorDetails

/** The result screen to show: where it returns to, the error to tell, the finish code and who hears the result. */
data class ScreenResult(
    val screenState: ScreenState,
    val errorDetails: ErrorDetails?,
    val finishCode: FinishCode,
    val resultListener: ResultListener? = null,
) {
    /** A result as the invoice screen builds it: the error's message first. */
    constructor(message: ErrorDetails?, screenState: ScreenState, finishCode: FinishCode) : this(screenState, message, finishCode)
}

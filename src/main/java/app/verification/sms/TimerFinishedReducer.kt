/*
 * Switches the timer to its finished state and leaves the other fields untouched.
 */
package app.verification.sms

object TimerFinishedReducer : Reducer {
    override fun invoke(
        state: VerificationState
    ): VerificationState = state.copy(
        timer = VerificationState.Timer.Finished
    )
}

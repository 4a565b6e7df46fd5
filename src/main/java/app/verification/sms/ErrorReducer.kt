/*
 * Marks the timer as failed and leaves all other state unchanged.
 */
package app.verification.sms

object ErrorReducer : Reducer {
    override fun invoke(state: VerificationState): VerificationState =
        state.copy(timer = VerificationState.Timer.Failed)
}

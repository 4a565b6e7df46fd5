/*
 * Has the same effect as ClearReducer: sets isLoading to false and changes nothing else.
 */
package app.verification.sms

object ResetStateReducer : Reducer {
    override fun invoke(state: VerificationState): VerificationState =
        state.copy(isLoading = false)
}

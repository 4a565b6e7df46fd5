/*
 * Sets isLoading to true; ClearReducer or ResetStateReducer sets it back.
 */
package app.verification.sms

object LoadingReducer : Reducer {
    override fun invoke(state: VerificationState): VerificationState {
        return state.copy(isLoading = true)
    }
}

/*
 * Puts the timer into the counting state, with localized text that has the seconds left filled in
 * as the format argument.
 */
package app.verification.sms

import app.resources.StringIds

class TimeLeftReducer(
    private val timeLeftInSeconds: Long,
    private val viewModel: VerificationViewModel
) : Reducer {

    override fun invoke(
        state: VerificationState
    ): VerificationState = state.copy(
        timer = VerificationState.Timer.Counting(
            text = viewModel.context.getString(
                StringIds.countdownAfter, timeLeftInSeconds
            )
        )
    )
}

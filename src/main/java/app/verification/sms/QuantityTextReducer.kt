/*
 * Replaces the message with a plural-aware text built from a count and the resend limit, and sets
 * the flag to false.
 */
package app.verification.sms

import constraints.SmsConstraints
import app.resources.RawIds

class QuantityTextReducer(
    private val viewModel: VerificationViewModel,
    private val count: Int,
    private val constraints: SmsConstraints
) : Reducer {

    override fun invoke(
        state: VerificationState
    ): VerificationState = state.copy(
        message = VerificationState.Message.Text(
            text = viewModel.context.resources.getQuantityString(
                RawIds.countMessage,
                count,
                count,
                constraints.resendLimit
            )
        ),
        flag = VerificationState.Flag(false)
    )
}

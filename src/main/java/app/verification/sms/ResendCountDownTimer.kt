/*
 * Counts down in one-second ticks, pushing the seconds left into state on each tick and the
 * finished timer state at the end.
 */
package app.verification.sms

import android.os.CountDownTimer

class ResendCountDownTimer(
    millis: Long,
    private val viewModel: VerificationViewModel
) : CountDownTimer(millis, 1000) {

    override fun onFinish() {
        viewModel.reduce(reducer = TimerFinishedReducer)
    }

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 29500 ms left shows as 29.
        val timeLeft = millisUntilFinished / 1000
        viewModel.reduce(TimeLeftReducer(timeLeft, viewModel))
    }

}

package app.verification.sms

/**
 * One step of the SMS verification screen's state: takes the current state and gives the next.
 */
fun interface Reducer {
    operator fun invoke(state: VerificationState): VerificationState
}

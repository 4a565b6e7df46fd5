package app.verification.sms

/**
 * What the SMS verification screen shows: the hint or message line, whether the typed code may be
 * submitted (flag), the resend timer, the expected code length and whether a resend is allowed.
 */
data class VerificationState(
    val isLoading: Boolean = false,
    val message: Message? = null,
    val flag: Flag = Flag(false),
    val timer: Timer? = null,
    val codeLength: Int = 0,
    val canResend: Boolean = false,
) {
    sealed interface Message {
        val text: String

        /** A neutral hint, such as where the code was sent. */
        data class Hint(override val text: String) : Message

        /** A message the user must read, such as an expired code. */
        data class Text(override val text: String) : Message
    }

    /** Whether the code as typed can be submitted. */
    data class Flag(val value: Boolean)

    sealed interface Timer {
        data class Counting(val text: String) : Timer
        object Finished : Timer
        object Failed : Timer
    }
}

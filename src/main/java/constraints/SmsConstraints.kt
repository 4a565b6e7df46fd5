package constraints

/**
 * The server's rules for an SMS code: its length and pattern, how many codes may be sent and how
 * long to wait before asking for another one.
 */
data class SmsConstraints(
    val codeLength: Int,
    val codeRegex: String,
    val resendLimit: Int,
    val resendSeconds: Int,
) {
    /** Usable only when a code of that length can be typed and a wait is given. */
    val isValid: Boolean
        get() = codeLength > 0 && codeRegex.isNotEmpty() && resendSeconds >= 0
}

package payment.network

import payments.PaymentToken

class TokenValidationLogMessage(
    private val token: PaymentToken?
) : () -> String {

    /**
     * A null, empty or short token is logged as an empty string.
     */
    override fun invoke(): String {
        // Only the first and last 8 characters of a token longer than 16 are shown
        val masked = if (token?.value.isNullOrEmpty()) {
            ""
        } else {
            val length = token?.value?.length
            // For example, a 20-character token shows characters 0 to 7, one star, then characters
            // 12 to 19.
            if (length != null && length > 16) {
                "${token?.value?.substring(0, 8)}*${token?.value?.substring(length - 8, length)}"
            } else {
                ""
            }
        }
        return "Validate token = $masked"
    }

}

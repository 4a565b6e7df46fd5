/*
 * Builds, only when called, the log line that names AUTHORIZATION_ERROR as the cause of a token
 * invalidation.
 */
package payment.network

class InvalidateTokenLogMessage : () -> String {

    override fun invoke(): String {
        return "invalidate token: cause=${AuthState.AuthErrorCause.AUTHORIZATION_ERROR}"
    }
}

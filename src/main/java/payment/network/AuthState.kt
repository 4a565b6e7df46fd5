package payment.network

import logging.LoggerFactory

/**
 * Authorization state of the payment client: why the token was last invalidated.
 */
class AuthState(loggerFactory: LoggerFactory) {

    val logger = loggerFactory.get("AuthState")

    var cause: AuthErrorCause? = null

    enum class AuthErrorCause { AUTHORIZATION_ERROR }
}

package app.deeplink

import app.functions.Action

/**
 * Invoking yields a log line built from the cause's message, which may be null.
 */
class ReturnDeeplinkErrorMessage(val cause: Throwable) : Action {
    override fun invoke() = "makeReturnDeeplink: ${cause.message}"
}

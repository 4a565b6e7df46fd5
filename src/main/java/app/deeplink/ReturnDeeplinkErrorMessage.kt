/*
 * Lazily builds a log message from a return-deeplink failure's cause message.
 */
package app.deeplink


class ReturnDeeplinkErrorMessage(val cause: Throwable) : () -> String {
    override fun invoke() = "makeReturnDeeplink: ${cause.message}"
}

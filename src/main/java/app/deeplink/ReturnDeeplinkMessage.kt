/*
 * Lazily builds a log message naming the returned deeplink, which may be null.
 */
package app.deeplink


class ReturnDeeplinkMessage(val deeplink: String?) : () -> String {
    override fun invoke() =  "makeReturnDeeplink: returnDeeplink($deeplink)"
}

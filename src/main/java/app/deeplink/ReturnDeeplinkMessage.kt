package app.deeplink

import app.functions.Action

/**
 * Invoking yields a log line naming the deeplink; a null deeplink prints as "null".
 */
class ReturnDeeplinkMessage(val deeplink: String?) : Action {
    override fun invoke() =  "makeReturnDeeplink: returnDeeplink($deeplink)"
}

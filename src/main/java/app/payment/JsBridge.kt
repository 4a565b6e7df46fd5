/*
 * Exposes postMessage to WebView JavaScript and forwards each message string to
 * onPostMessageReceive.
 */
package app.payment

import android.webkit.JavascriptInterface

internal class JsBridge(private val onPostMessageReceive: (String) -> Unit) {

	@JavascriptInterface
	fun postMessage(message: String) {
		onPostMessageReceive(message)
	}
}

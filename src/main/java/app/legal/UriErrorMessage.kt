/*
 * Builds a log message about a uri; a null uri prints as "null".
 */
package app.legal

internal class UriErrorMessage(private val uri: String?) : () -> String {
    override fun invoke(): String = "Cannot open uri == $uri"
}

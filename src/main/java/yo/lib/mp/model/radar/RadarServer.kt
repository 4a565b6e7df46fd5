/*
 * Builds the radar server's capabilities and token URLs by appending fixed paths to a base URL. A
 * separator is inserted only when the preceding character isn't already that separator.
 * Credentials are URL-encoded as UTF-8 query parameters.
 */
package yo.lib.mp.model.radar

import logging.Log
import java.net.URLEncoder

object RadarServer {
    const val authorizationHeader: String = "Authorization"
    private const val authPath = "authorize/token"
    private const val capabilitiesPath = "api/v1/capabilities"

    /**
     * last() throws NoSuchElementException on an empty buffer, so a non-empty base must be
     * appended first.
     */
    private fun appendIfMissing(buffer: StringBuilder, c: Char) {
        if (buffer.last() != c) {
            buffer.append(c)
        }
    }

    fun buildCapabilitiesUrl(baseUrl: String): String {
        val buffer = StringBuilder()
        buffer.append(baseUrl)
        appendIfMissing(buffer, '/')
        buffer.append(capabilitiesPath)
        return buffer.toString()
    }

    fun buildAuthUrl(baseUrl: String, user: String, password: String): String {
        check(baseUrl.length > 0)
        val buffer = StringBuilder()
        buffer.append(baseUrl)
        // The lazy message block logs baseUrl only when the check fails.
        check(buffer.count() > 0) {
            Log.putString("baseUrl", baseUrl)
            "buffer is empty"
        }
        appendIfMissing(buffer, '/')
        buffer.append(authPath)
        appendIfMissing(buffer, '?')
        buffer.append("user=")
        buffer.append(URLEncoder.encode(user, "UTF-8"))
        appendIfMissing(buffer, '&')
        buffer.append("password=")
        buffer.append(URLEncoder.encode(password, "UTF-8"))
        return buffer.toString()
    }
}

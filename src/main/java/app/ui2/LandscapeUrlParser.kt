package app.ui2

import android.net.Uri

object LandscapeUrlParser {
    fun parse(url: String) = parseInternal(url)
    private fun parseInternal(url: String): LandscapeLink {
        val uri = Uri.parse(url)

        var result = LandscapeLink()

        // error() throws an IllegalStateException if the link has no fragment, no authority or no
        // last path segment. replace removes every occurrence of the text, not only a leading one.
        result.comment = uri.fragment?.replace("commento-", "") ?: error("Required value was null.")

        result.domain = uri.authority?.replace("landscape.", "") ?: error("Required value was null.")

        // Rebuilt from scheme, authority and path only, so any query and fragment are dropped from
        // the id.
        val landscapeUri = Uri.Builder().scheme(uri.scheme)
            .authority(uri.authority)
            .path(uri.path)
            .build()

        result.landscapeId = landscapeUri.toString()

        val landscapeId = landscapeUri.lastPathSegment ?: error("Required value was null.")
        // A numeric last segment keeps the full URL as the id; any other segment, such as "abc",
        // becomes the fixed package-style prefix plus "abc".
        try {
            Integer.parseInt(landscapeId)
        } catch (exception: NumberFormatException) {
            result.landscapeId = "com.yowindow.$landscapeId"
        }

        return result
    }
}

package app.download

import java.net.URLEncoder

/** Encodes an id for use as a URL query value. */
object IdEncoder {
    fun encode(id: String): String = URLEncoder.encode(id, "UTF-8")
}

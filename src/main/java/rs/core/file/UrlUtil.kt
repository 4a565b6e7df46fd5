package rs.core.file

/** Tells urls ("scheme://...") from plain ids and paths. */
object UrlUtil {
    private val scheme = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

    fun isUrl(s: String): Boolean = scheme.containsMatchIn(s)
}

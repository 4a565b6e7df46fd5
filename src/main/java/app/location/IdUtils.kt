package app.location

/** Location ids: the server's ids may come with a "gn " prefix, which the program's ids do not have. */
object IdUtils {
    fun normalize(id: String?): String? {
        if (id == null) return null
        // The server writes geonames ids "gn 123", launch intents "gn:123" (toGnId).
        return if (id.startsWith("gn ") || id.startsWith("gn:")) id.substring(3) else id
    }

    fun requireNormalized(id: String?): String = checkNotNull(normalize(id)) { "location id missing" }

    /** A geonames id ("123") in the form launch intents carry ("gn:123"). */
    fun toGnId(geonameId: String): String = "gn:$geonameId"
}

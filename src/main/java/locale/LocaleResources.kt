package locale

/** The texts of the loaded locale, and where they are read from (set by the host at start). */
object LocaleResources {
    @JvmStatic
    var resourceProvider: LocaleLoader.ResourceProvider? = null

    @JvmStatic
    var strings: Map<String, String> = emptyMap()
}

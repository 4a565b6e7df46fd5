package generated

/**
 * The raw resources holding translations, by language, besides the default (raw/locale) and
 * English (raw/locale_en). src/main/res/raw holds no other language, so the map is empty.
 */
object LocaleRawResources {
    @JvmStatic
    fun getResourceIds(): Map<String, Int> = emptyMap()
}

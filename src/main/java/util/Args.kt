package util

/** Named arguments of a screen (from an intent's extras or a saved state). */
class Args(private val map: Map<String, Any?> = emptyMap()) {
    fun getString(key: String): String? = map[key] as? String

    fun toMap(): Map<String, Any?>? = map
}

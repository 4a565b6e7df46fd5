package params

/** A screen's arguments by name. */
class Params(private val map: Map<String, Any?>) {
    fun getString(key: String): String? = map[key] as? String
}

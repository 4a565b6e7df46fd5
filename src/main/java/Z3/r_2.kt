package Z3

/** String helpers under the names the tree's scenes call them by. */
object r_2 {
    /** Whether [text] starts with [prefix]; bit 2 of [defaults] leaves [ignoreCase] at its default (false). */
    fun X(text: String, prefix: String, ignoreCase: Boolean, defaults: Int, marker: Any?): Boolean =
        text.startsWith(prefix, if (defaults and 2 != 0) false else ignoreCase)
}

package util

object Strings {
    /** "true" or "false", as analytics properties take them. */
    @JvmStatic
    fun formatBoolean(value: Boolean): String = if (value) "true" else "false"
}

package strings

object StringUtils {
    fun charsToString(chars: CharArray): String = String(chars)

    /** The text with its common indent and first/last blank lines removed. */
    fun trimIndent(text: String): String = text.trimIndent()

    fun isEqual(a: String?, b: String?): Boolean = a == b
}

package strings

object StringUtils {
    fun charsToString(chars: CharArray): String = String(chars)
}

package text

object TextUtils {
    /**
     * Whether a line may break before c: at white space, and at ideographs, which are written
     * without spaces between words.
     */
    fun isBreakOpportunity(c: Char): Boolean = Character.isWhitespace(c) || Character.isIdeographic(c.code)
}

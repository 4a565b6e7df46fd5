package text

object TextFormat {
    /** Indents the lines of a nested description by one tab more than its parent's. */
    @JvmStatic
    fun format(text: String): String = text.replace("\n", "\n\t")
}

package format

object NumberFormat {
    /** [value] as plain digits (7 gives "7"). */
    fun format(value: Int): String = value.toString()
}

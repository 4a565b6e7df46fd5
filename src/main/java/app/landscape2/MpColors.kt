package app.landscape2

/** The three main colours of a landscape picture, as ARGB ints. */
class MpColors(private val primary: Int, private val secondary: Int, private val tertiary: Int) {
    fun primary(): Int = primary
    fun secondary(): Int = secondary
    fun tertiary(): Int = tertiary
}

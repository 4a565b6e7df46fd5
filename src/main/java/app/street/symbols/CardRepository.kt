package app.street.symbols

/** The paints the street's cars come in (RGB). */
object CardRepository {
    private val taxi = arrayOf(0xffc000, 0xf5d000, 0xffffff)
    private val bug = arrayOf(0x3a7bd5, 0xd53a3a, 0x4caf50, 0xf2c11d, 0xeeeeee)

    fun taxiColors(): Array<Int> = taxi

    fun bugColors(): Array<Int> = bug
}

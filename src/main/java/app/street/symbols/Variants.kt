package app.street.symbols

/** The variants a street vehicle comes in (its rider and load). */
object Variants {
    private val variants = listOf("solo", "couple", "courier")

    fun all(): List<String> = variants
}

package names

/** The car bodies of the street's art, by index: 4 is the school bus, 5 the taxi. */
object SymbolNames {
    private val names = arrayOf("sedan", "hatchback", "van", "pickup", "school_bus", "taxi")

    fun nameAt(index: Int): String = names[index]

    fun allNames(): Array<String> = names.copyOf()
}

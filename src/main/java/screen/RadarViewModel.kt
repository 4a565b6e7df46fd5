package screen

/** The UI's default control properties (colours and alpha that controls read from their manager). */
object RadarViewModel {
    val defaultProperties = Builder()

    class Builder {
        fun build(): HashMap<String, Any> = hashMapOf(
            "color" to 0xFFFFFF,
            "minorColor" to 0xB0B0B0,
            "backgroundColor" to 0x202020,
            "focusColor" to 0x3399FF,
            "highlightColor" to 0xFFCC00,
            "alpha" to 1f,
        )
    }
}

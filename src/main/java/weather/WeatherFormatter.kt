package weather

/** Texts about weather data shown to the user. */
object WeatherFormatter {
    /** The provider's name as shown in the copyright bar: its id with a capital first letter. */
    fun formatProviderName(providerId: String): String =
        providerId.replaceFirstChar { it.uppercaseChar() }
}

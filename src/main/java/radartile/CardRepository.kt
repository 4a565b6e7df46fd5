package radartile

/** The radar's area categories: each has its own radar layer (RadarViewModel.radarLayer). */
enum class CardRepository {
    UNITED_STATES,
    EU,
    AUSTRALIA,
    EASTERN_ASIA,
    OTHER
}

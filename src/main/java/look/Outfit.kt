package look

/** What grandpa wears for sport. */
object Outfit {
    /** His headwear: none in the heat, a headband, or a winter hat in the frost. */
    enum class Headwear {
        NAKED, HEADBAND, WINTER_HAT
    }
}

package tuples

object JsonEntries {
    /** The choice [value] with the weight [weight]. */
    @JvmStatic
    fun of(weight: Float, value: Any): ActionSelectedEvent = ActionSelectedEvent(weight, value)
}

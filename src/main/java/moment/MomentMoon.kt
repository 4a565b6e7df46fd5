package moment

/** The moon at the moment model's moment. */
class MomentMoon(private val model: MomentModel) {
    /** A phase: the part of the synodic month gone since the new moon, 0..1 (0.5 is the full moon). */
    class Phase(val value: Float)

    fun getPhase(): Phase {
        val days = (model.moment.currentTime() - NEW_MOON_GMT) / DAY_MS
        val cycles = days / SYNODIC_MONTH_DAYS
        return Phase((cycles - Math.floor(cycles)).toFloat())
    }

    private companion object {
        /** A new moon: 2000-01-06 18:14 GMT. */
        const val NEW_MOON_GMT = 947182440000L
        const val DAY_MS = 86400000.0
        const val SYNODIC_MONTH_DAYS = 29.530588853
    }
}

package village

import id.LandscapeContext

/** Season and daylight tests for the village's seasonal life (insects, dragonflies, grazing). */
object SeasonChecks {
    /** Spring or summer: the grass is green and insects fly. */
    fun isGreenSeason(context: LandscapeContext): Boolean {
        val season = context.seasonId
        return season == "spring" || season == "summer"
    }

    /** The sun is more than 6 degrees above the horizon. */
    fun isBrightDay(context: LandscapeContext): Boolean {
        return context.getPositions().sun.elevation > 6.0
    }
}

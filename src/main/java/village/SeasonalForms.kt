package village

import moment.MomentDay

/** The season id of the day. */
internal val MomentDay.seasonId: String
    get() = getSeasonId()

/** The day of the landscape's shown moment. */
internal val VillageLandscape.momentDay: MomentDay
    get() = context.momentHolder.moment

/** The day's date (its start, local). */
internal val MomentDay.date: Long
    get() = getDate()

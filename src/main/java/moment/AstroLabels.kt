/*
 * Builds the localized "Day Length", "Sunrise" and "Sunset" label strings from the sun rise/set of
 * a MomentModel's current day. Each method reads momentModel.momentDay.getSunRiseSet() and formats
 * the time or span it needs. If that time is missing, it uses the lowercase translation of
 * "Absent" instead. The translated label and the value are joined with a single space.
 */
package moment

import i18n.Localizer
import time.Clock
import time.DateFormatter
import time.HourFormatter
import time.TimeFormat

object AstroLabels {
    @JvmStatic
    fun getDayLengthText(momentModel: MomentModel): String {
        val label = Localizer.translate("Day Length")
        val dayRiseSet = checkNotNull(momentModel.momentDay.getSunRiseSet())
        val riseGmt = dayRiseSet.riseTime()
        val setGmt = dayRiseSet.setTime()
        // Day length counts as absent when either the rise or the set time is NaN by Clock.isNaN.
        val value = if (Clock.isNaN(riseGmt) || Clock.isNaN(setGmt)) {
            Localizer.translate("Absent").lowercase()
        } else {
            // Rise and set become minutes of the day, and adding 1440 before the modulo keeps the
            // span non-negative. Example: rise 06:30 gives 390 and set 20:15 gives 1215, so
            // (1215+1440-390)%1440 is 825 minutes, or 13.75 hours. Rise 22:00 (1320) and set 02:00
            // (120) give 240 minutes, or 4 hours. Equal times give 0.
            val riseMinutes = (Clock.hourOf(riseGmt) * 60).toFloat() + Clock.minuteOf(riseGmt)
            val setMinutes = (Clock.hourOf(setGmt) * 60).toFloat() + Clock.minuteOf(setGmt)
            val day = 1440f
            HourFormatter.format((setMinutes + day - riseMinutes) % day / 60.0f)
        }
        return "$label $value"
    }

    @JvmStatic
    fun getSunriseText(momentModel: MomentModel): String {
        val dayRiseSet = checkNotNull(momentModel.momentDay.getSunRiseSet())
        val riseGmt = dayRiseSet.riseTime()
        // Here a rise time of exactly 0 counts as no sunrise, and the time is formatted in local
        // time without a date.
        val value = if (riseGmt != 0L) {
            DateFormatter.format(
                TimeFormat.current(),
                riseGmt,
                isFullDate = false,
                isTimeOnly = true,
                isUtc = false
            )
        } else {
            Localizer.translate("Absent").lowercase()
        }
        return Localizer.translate("Sunrise") + " " + value
    }

    @JvmStatic
    fun getSunsetText(momentModel: MomentModel): String {
        val dayRiseSet = checkNotNull(momentModel.momentDay.getSunRiseSet())
        val setGmt = dayRiseSet.setTime()
        val value = if (setGmt != 0L) {
            DateFormatter.format(
                TimeFormat.current(),
                setGmt,
                isFullDate = false,
                isTimeOnly = true,
                isUtc = false
            )
        } else {
            Localizer.translate("Absent").lowercase()
        }
        return Localizer.translate("Sunset") + " " + value
    }
}

package app.subscription

import i18n.Localizer
import kotlin.math.roundToInt

object SubscriptionPriceUtil {
    /** What a year at [yearMicros] saves against twelve months at [monthMicros], e.g. "Save 40%". */
    fun formatSavings(monthMicros: Long, yearMicros: Long): String {
        val percent = (100 * (1 - yearMicros / (12.0 * monthMicros))).roundToInt()
        return Localizer.format("Save {0}", "$percent%")
    }
}

/*
 * Collects which parts of a MomentModel changed since its last validation. MomentModel fills one
 * pending instance through getPendingDelta, then dispatches it in a "change" DataEvent and starts
 * a new one.
 */
package moment

import app.location.LocationDelta

class MomentDelta {
    @JvmField
    var all = false
    @JvmField
    var locationDelta: LocationDelta? = null
    @JvmField
    var momentChanged = false
    @JvmField
    var weatherChanged = false

    @JvmField
    var astroChanged = false
    @JvmField
    var dayChanged = false

    override fun toString(): String {
        return "all=" + all +
                "\nweather=" + weatherChanged +
                "\nmoment=" + momentChanged +
                "\nastro=" + astroChanged +
                "\nday=" + dayChanged
    }

    /** The moment's day changed. */
    val day: Boolean get() = dayChanged
}

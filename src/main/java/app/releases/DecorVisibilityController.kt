package app.releases

import time.Clock
import id.LandscapeContext
import scene.UpdateDelta
import rs.core.event.Event
import rs.core.event.DeltaEvent

/**
 * Controller for seasonal decorations (snowman, garlands) visibility.
 * Listens to context changes and updates visibility state based on season logic.
 */
class DecorVisibilityController(
    private val context: LandscapeContext,
) {

    private var snowmanVisible = false
    private var garlandsVisible = false
    private var morozEnabled = false

    /** Fired when snowman visibility changes */
    val snowmanChanged = rs.core.event.BooleanSignal()

    /** Fired when garlands visibility changes */
    val garlandsChanged = rs.core.event.BooleanSignal()

    /** Observable flag: true when the current time is between the open and the end date */
    val winterAllowed = rs.core.event.ObservableValue(false)

    /** Listen to context time/location changes and refresh visibility */
    private val contextListener = rs.core.event.EventListener<Any?> { event ->
        val delta = (event as DeltaEvent).delta as UpdateDelta
        if (!delta.timeChanged && !delta.location) {
            return@EventListener
        }
        refresh()
    }

    init {
        context.onChange.add(contextListener)
        refresh()
    }
    /** Santa comes while [winterAllowed] holds (December 12 to 26: Christmas). */
    val santaEnabled: rs.core.event.ObservableValue<Boolean> get() = winterAllowed

    /** Ded Moroz comes in the garlands' dates (December 12 to the close date in January: New Year). */
    fun isMorozEnabled(): Boolean = morozEnabled

    val isGarlandsVisible: Boolean
        get() = garlandsVisible

    /** True if snowman should be visible */
    val isSnowmanVisible: Boolean
        get() = snowmanVisible

    /** Call when destroying to unsubscribe from context events */
    fun dispose() {
        context.onChange.remove(contextListener)
    }

    /**
     * Recalculate visibility based on current time, location and season.
     */
    fun refresh() {
        // Without a location the hemisphere is unknown, so visibility is left unchanged.
        if (context.locationModel.info() == null) return

        val decorEnabled = context.isSeasonEnabled

        // Current time in milliseconds
        val nowMs = context.moment.currentTime()

        val dec12 = ReleaseDates.INSTANCE.dec12Timestamp
        val dec26 = ReleaseDates.INSTANCE.dec26Timestamp

        // The southern hemisphere uses a different close date
        val location = checkNotNull(context.locationModel.info())
        // Southern locations keep garlands until the later close date.
        val closeDate = if (location.isSouthernHemisphere) {
            ReleaseDates.INSTANCE.jan15Timestamp
        } else {
            ReleaseDates.INSTANCE.jan10Timestamp
        }

        // Compare with false is used for every bound; it can only be compared against the same
        // call elsewhere.
        val afterStart = Clock.compare(nowMs, dec12, false) >= 0
        val beforeEnd = Clock.compare(nowMs, dec26, false) <= 0
        val beforeClose = Clock.compare(nowMs, closeDate, false) <= 0
        val beforeSnowmanEnd = Clock.compare(nowMs, ReleaseDates.INSTANCE.jun1Timestamp, false) <= 0
        val isWinter = context.seasonId == "winter"

        // Set on every refresh, independent of decorEnabled and FORCE_VISIBLE; the observable
        // decides whether listeners fire.
        winterAllowed.value = afterStart && beforeEnd
        morozEnabled = afterStart || beforeClose

        // Snowman: forceVisible || (decorEnabled && winter season && date in range)
        val newSnowmanVisible = FORCE_VISIBLE || (decorEnabled && isWinter && (afterStart || beforeSnowmanEnd))

        // Events fire only on a real change, so repeated refreshes stay quiet.
        if (snowmanVisible != newSnowmanVisible) {
            snowmanVisible = newSnowmanVisible
            snowmanChanged.dispatch(Event("snowmanVisibleChange"))
        }

        // Garlands: forceVisible || (decorEnabled && date in range)
        val newGarlandsVisible = FORCE_VISIBLE || (decorEnabled && (afterStart || beforeClose))

        if (garlandsVisible != newGarlandsVisible) {
            garlandsVisible = newGarlandsVisible
            garlandsChanged.dispatch(Event("garlandsVisibleChange"))
        }
    }

    companion object {
        /** Forces decor visibility */
        var FORCE_VISIBLE: Boolean = false

        /** FORCE_VISIBLE, as the slideshow names it. */
        var forceVisible: Boolean
            get() = FORCE_VISIBLE
            set(value) {
                FORCE_VISIBLE = value
            }

        /** Whether winter characters (Moroz, Santa) may come at [timestamp]: a winter date. */
        fun isWinterAllowed(timestamp: Long): Boolean = isWinterDate(timestamp)

        fun isWinterDate(timestamp: Long): Boolean {
            // Winter means on or after one fixed date, or on or before another fixed date of the
            // same year.
            return Clock.compare(timestamp, Clock.makeTime(2009, 11, 1, 0, 0, 0), false) >= 0 ||
                Clock.compare(timestamp, Clock.makeTime(2009, 3, 1, 0, 0, 0), false) <= 0
        }
    }
}

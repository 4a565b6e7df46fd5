/*
 * Derives two day-based flags by comparing the context's current day with a fixed start/end range,
 * and dispatches changeEvent when either flag flips. Construction fixes the range, subscribes to
 * context changes and refreshes once. Later refreshes run only on time or location deltas.
 */
package app.releases

import time.Clock
import id.LandscapeContext
import scene.UpdateDelta
import platform.Platform
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.event.DeltaEvent
import java.util.Calendar

/**
 * Tracks whether the current day falls within a fixed date range, or a few days before it starts.
 * Listens to context changes and emits change events when the state changes.
 */
class SeasonalEventsTracker (
    private val context: LandscapeContext,
) {
    private var christmasActive = false
    private var newYearActive = false

    /**
     * Day count from Clock.daysBetween(startTime, today's start), kept for readers between
     * refreshes.
     */
    var untilStart = 0L
        private set

    val changeEvent = rs.core.event.EventSignal()

    val landscape: LandscapeContext get() = context

    /** True while the Christmas or New Year holiday is on. */
    fun isHoliday(): Boolean = christmasActive || newYearActive

    private val contextListener: EventListener<Any?> = rs.core.event.EventListener { event ->
        val delta = (event as DeltaEvent).delta as UpdateDelta
        if (!delta.timeChanged && !delta.location) {
            return@EventListener
        }
        refresh()
    }

    private var startTime = 0L
    private var endTime = 0L

    init {
        // Only year, month and day are set, so the other calendar fields keep whatever
        // Platform.calendar() returned.
        var time = Platform.calendar()
        time.set(Calendar.YEAR, 2026)
        time.set(Calendar.MONTH, Calendar.JUNE)
        time.set(Calendar.DAY_OF_MONTH, 11)
        startTime = time.getTimeInMillis()
        time.set(Calendar.YEAR, 2026)
        time.set(Calendar.MONTH, Calendar.JULY)
        time.set(Calendar.DAY_OF_MONTH, 19)
        endTime = time.getTimeInMillis()

        // When MpLogger.rd is set, a second pair of dates replaces the range.
        if (MpLogger.rd) {
            time.set(Calendar.YEAR, 2026)
            time.set(Calendar.MONTH, Calendar.MAY)
            time.set(Calendar.DAY_OF_MONTH, 28)
            startTime = time.getTimeInMillis()
            time.set(Calendar.YEAR, 2026)
            time.set(Calendar.MONTH, Calendar.JUNE)
            time.set(Calendar.DAY_OF_MONTH, 18)
            endTime = time.getTimeInMillis()
        }

        context.onChange.add(contextListener)
        refresh()
    }

    val isChristmasActive: Boolean
        get() = christmasActive

    val isNewYearActive: Boolean
        get() = newYearActive

    val isSeasonActive: Boolean
        get() = christmasActive || newYearActive

    fun refresh() {
        // Without location info, the flags and untilStart keep their last values and no event
        // fires.
        val location = context.locationModel.info() ?: return
        val localMoment = Clock.startOfDay(landscape.moment.currentTime())

        untilStart = Clock.daysBetween(startTime, localMoment)
        val untilEnd = Clock.daysBetween(endTime, localMoment)

        // Both bounds are inclusive: untilStart -3 with untilEnd 5 gives true, and untilStart 2
        // gives false.
        val nowChristmasActive = untilStart <= 0 && untilEnd >= 0

        // True only when untilStart is 1, 2 or 3, so it never holds together with christmasActive,
        // which needs untilStart of 0 or less.
        val nowNewYearActive = 1 <= untilStart && untilStart <= 3

        var stateChanged = false

        if (christmasActive != nowChristmasActive) {
            christmasActive = nowChristmasActive
            stateChanged = true
        }

        if (newYearActive != nowNewYearActive) {
            newYearActive = nowNewYearActive
            stateChanged = true
        }

        // One dispatch covers a change in either flag, even when both change in the same refresh.
        if (stateChanged) {
            changeEvent.dispatch()
        }
    }

    companion object
}

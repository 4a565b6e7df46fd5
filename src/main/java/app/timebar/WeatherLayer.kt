/*
 * Places weather icons along a time bar: one per forecast interval in the visible range, plus a
 * larger icon for the current weather when the bar is live. doLayout hides every existing icon and
 * resets the icon counter, then runs layoutRange for the main range. When the bar is live and
 * spans more than one day, it runs layoutRange again for the area past rangeEnd, and then runs
 * postLayout. layoutRange reuses pooled child icons through nextIcon, hides or shifts icons that
 * overlap by priority, and calls fillGap to add extra icons into wide gaps. postLayout mirrors
 * positions for right-to-left text and widens precipitation values across neighbouring intervals.
 * Location and live-weather listeners are added in doStageAdded and removed in doStageRemoved.
 */
package app.timebar

import app.hud.Control
import app.hud.FormFactor
import i18n.Localizer
import app.location.LocationDelta
import moment.MomentModel
import weather2.WeatherStage as YoStage
import time.Clock
import debug.DebugFlags
import app.util.TimeSource
import app.weather.PrecipitationLevel
import weather.WeatherIcon
import app.weathericon.WeatherIconControl
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Listener
import rs.core.log
import rs.core.severe
import rs.lib.mp.pixi.SpriteTreeLoader
import rs.lib.mp.pixi.SpriteTreeRef
import yo.lib.mp.model.YoModel
import kotlin.math.floor

class WeatherLayer(private val timeBar: TimeBar) : Control() {
    /**
     * Created in doStageAdded; layoutRange reads it for the live icon, so a live layout before the
     * layer is on a stage would fail on the uninitialized property.
     */
    private lateinit var liveMomentModel: MomentModel
    /**
     * Set by invalidateWeather and cleared at the start of each doLayout.
     */
    private var isWeatherDirty = false
    /**
     * Suffix of the next pooled icon name. doLayout resets it to 0, so each layout reuses the same
     * children in the same order. Both layoutRange passes and fillGap keep advancing it.
     */
    private var iconCounter = 0
    /**
     * When true, overlap resolution and the hiding of repeated neighbouring icons are both
     * skipped.
     */
    private var allowOverlap = false

    init {
        name = "weatherLayer"
    }

    /**
     * Icons for forecast intervals and fillers use this tree; the live icon uses the large tree.
     * doDispose disposes both.
     */
    private var iconTree = SpriteTreeRef(SpriteTreeLoader.load(YoStage.getInstance().renderer, "weather_icons"))
    private var largeIconTree = SpriteTreeRef(SpriteTreeLoader.load(YoStage.getInstance().renderer, "weather_icons_large"))

    private val onLocationChange = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val delta = value.data as LocationDelta
            // Only full deltas, info changes or a switch of location trigger a new layout; every
            // other location change is ignored.
            if (!delta.all && delta.infoDelta == null && !delta.switched) {
                return
            }
            invalidateLayout()
        }
    }

    private val onMomentWeatherChange = Listener { invalidateWeather() }

    /**
     * Lays out icons for one range given in local milliseconds. endTime must be set. Each icon's
     * time is stored in GMT so that aggregatePrecipitation can look it up in the forecast.
     */
    private fun layoutRange(startTime: Long, endTime: Long) {
        check(!Clock.isUnset(endTime))
        val dpiScale = requireStage().uiManager.dpiScale
        val startMs = TimeSource.now()
        val timeZone = timeBar.moment.timeZone
        val startDay = Clock.floorToDay(startTime)
        val now = Clock.localNow(timeZone)
        val isLive = timeBar.isLive
        // The range starts on a day other than today
        val isOtherDay = isLive && Clock.floorToDay(startTime) != Clock.floorToDay(now)
        // Interval icons are never placed left of minX. On a day other than today, minX moves
        // right by dayGap to leave room for the day boundary.
        var minX = timeBar.timeToX(startTime)
        if (isOtherDay) {
            minX += timeBar.dayGap
        }
        val dayEnd = startDay + 86400000L
        // The last slot is 5 minutes before midnight (86,400,000 − 86,100,000 = 300,000 ms), so
        // clamped interval ends still map inside the same day.
        val dayLastSlot = startDay + 86100000L
        val dayEndX = timeBar.timeToX(dayLastSlot)
        val liveX: Float
        val liveIcon: WeatherIconControl?
        if (isLive && !isOtherDay) {
            liveIcon = obtainLiveIcon()
            liveIcon.time = Clock.now()
            val isNight = liveMomentModel.isNight()
            liveIcon.setWeather(liveMomentModel.weather, isNight)
            liveX = timeBar.timeToX(now)
            liveIcon.x = liveX - 2 * dpiScale - liveIcon.width / 2.0f
            liveIcon.y = -4.0f * dpiScale
        } else {
            liveX = Float.NaN
            liveIcon = null
        }
        val forecast = timeBar.location.weather.forecast
        val intervals = forecast.intervals
        var index: Int
        // Forecast intervals are keyed in GMT, so local times are converted first. A live bar
        // starts at the range start; otherwise the search covers the whole day.
        if (isLive) {
            index = forecast.findIntervalIndex(Clock.localToGmt(startTime, timeZone))
        } else {
            index = forecast.findIntervalIndex(Clock.localToGmt(startDay, timeZone))
        }
        var lastIndex = forecast.findIntervalIndex(Clock.localToGmt(endTime, timeZone))
        // If only one end of the range falls inside the forecast, the other end is clamped: for
        // example, a range starting before the first interval begins at index 0. If neither end is
        // found, nothing is drawn for this range.
        if (index == -1 && lastIndex != -1) {
            index = 0
        } else if (index != -1 && lastIndex == -1) {
            lastIndex = intervals.size - 1
        }
        if (index == -1) {
            return
        }

        // prev is the last icon whose gap has been filled. pending is the icon from the previous
        // step, still waiting to be committed. shifted records whether the last placed icon was
        // pushed right to sit against its neighbour.
        var prev: WeatherIconControl? = null
        var pending: WeatherIconControl? = null
        var shifted = false
        while (index <= lastIndex) {
            val interval = intervals[index]
            // timeZone is an hour offset, so 5.5 gives 19,800,000 ms. iconTime is local, and time
            // converts it back to GMT, so it equals interval.start.
            val tzOffset = (3600000L * timeZone).toLong()
            var iconTime = interval.start + tzOffset
            val time = iconTime - tzOffset
            // An icon at or past the range end is pulled 1 s back so that it maps inside the
            // range.
            if (isLive && iconTime >= endTime) {
                iconTime = endTime - 1000L
            }
            var x = timeBar.timeToX(iconTime)
            var intervalEnd = interval.end + tzOffset
            if (isLive && intervalEnd >= dayEnd) {
                intervalEnd = dayLastSlot
            }
            val endX = timeBar.timeToX(intervalEnd)
            if (x < minX) {
                x = minX
            }
            val isNight = timeBar.location.isNightAt(interval.start)
            val icon = nextIcon()
            icon.time = time
            icon.setWeather(interval.weather, isNight)
            // Compared against the committed prev, not against pending.
            val sameAsPrev = prev != null && icon.iconId == prev.iconId

            // Keep the icon clear of the live icon
            if (isLive && !liveX.isNaN()) {
                checkNotNull(liveIcon)
                val minIconX = liveIcon.x + liveIcon.width + icon.width / 2.0f
                // An icon that would sit under the live icon is hidden when it shows the same
                // symbol. Otherwise it moves to now + 30 min. Then either the live icon is pushed
                // left to clear it, for an icon with nonzero priority, or the icon is placed just
                // right of the live icon, for priority zero.
                if (x < minIconX) {
                    if (liveIcon.iconId == icon.iconId) {
                        icon.isVisible = false
                    } else {
                        x = timeBar.timeToX(now + 1800000L)
                        if (WeatherIcon.getPriority(icon.iconId) != 0) {
                            val left = x - icon.width / 2.0f + 4.0f * dpiScale
                            if (liveIcon.x + liveIcon.width > left) {
                                liveIcon.x = left - liveIcon.width
                            }
                        } else {
                            x = minIconX
                        }
                    }
                }
            }
            // Icons reaching past the day end plus dayGap are hidden.
            if (icon.width + x > dayEndX + timeBar.dayGap && icon != liveIcon) {
                icon.isVisible = false
            }
            // x was the centre; this converts it to a whole-pixel left edge.
            icon.x = (x - icon.width / 2.0f).toInt().toFloat()
            icon.y = (4 * dpiScale).toInt().toFloat()

            // Resolve overlap with the icon to the left
            val left = pending ?: prev
            val overlap = if (left != null) {
                // Positive when the left neighbour's right edge passes this icon's left edge.
                // ICON_MARGIN is zero, so the margin terms cancel.
                left.x + left.width - ICON_MARGIN - (icon.x + ICON_MARGIN)
            } else {
                0.0f
            }
            var current: WeatherIconControl? = icon
            if (overlap > 0.0f && !allowOverlap) {
                checkNotNull(left)
                val priority = WeatherIcon.getPriority(icon.iconId)
                val leftPriority = WeatherIcon.getPriority(left.iconId)
                // A higher-priority new icon hides its left neighbour.
                if (leftPriority < priority) {
                    left.isVisible = false
                    shifted = false
                } else {
                    val width = icon.width
                    val margins = 2 * ICON_MARGIN
                    // The icon is pushed right to abut its neighbour when: the overlap is at most
                    // about half its width, or the previous icon was not already shifted, or the
                    // neighbour has strictly higher priority. Example: width 20 and overlap 8
                    // gives 8 > 10 false, so it shifts.
                    if (!(overlap > (width - margins) / 2.0f) || !shifted || leftPriority > priority) {
                        icon.x = left.x + left.width - margins
                        shifted = true
                    } else if (sameAsPrev) {
                        icon.isVisible = false
                        if (pending != null) {
                            current = pending
                            pending = null
                        } else {
                            shifted = false
                            current = null
                        }
                    } else if (pending != null) {
                        pending.isVisible = false
                        // Here left is pending, which has just been hidden. If the new icon lies
                        // left of pending's spot, it takes that spot.
                        if (icon.x + ICON_MARGIN < left.x + ICON_MARGIN) {
                            icon.x = left.x - ICON_MARGIN
                        } else {
                            shifted = false
                        }
                    } else {
                        shifted = false
                    }
                }
            } else {
                shifted = false
            }
            // A still-visible pending icon is committed: the gap from prev to it is filled, and it
            // becomes prev.
            if (pending != null && pending.isVisible) {
                fillGap(prev, pending.x + ICON_MARGIN)
                prev = pending
            }
            // Two adjacent committed icons with the same symbol collapse into one.
            if (prev != null && current != null && current.isVisible && prev.iconId == current.iconId && !allowOverlap) {
                current.isVisible = false
                shifted = false
                current = null
            }
            // On the last interval, the remaining space up to the interval end is filled using the
            // tighter end-of-range spacing.
            if (index == lastIndex && prev != null) {
                if (current != null && current.isVisible) {
                    fillGap(prev, current.x + ICON_MARGIN)
                    fillGap(current, endX, true)
                } else {
                    fillGap(prev, endX, true)
                }
            }
            index++
            pending = current
        }
        // postLayout relies on the visible children being ordered left to right.
        sortChildrenByX()
        if (DebugFlags.enabled) {
            log("WeatherLayer.doLayout() ms=" + (TimeSource.now() - startMs))
        }
    }

    // Mirrors icons for right-to-left layouts and sums up precipitation between neighbours
    private fun postLayout() {
        val isRtl = Localizer.isRtl
        val size = children.size
        var prev: WeatherIconControl? = null
        for (i in 0 until size) {
            val icon = children[i] as WeatherIconControl
            if (icon.isVisible) {
                if (isRtl) {
                    // Mirrors across the layer width: with width 300, x 50 and icon width 20, x
                    // becomes 230.
                    icon.x = width - icon.x - icon.width
                }
                // The live icon is never widened with forecast precipitation.
                if (prev != null && prev.name != "icon_live") {
                    aggregatePrecipitation(prev, icon)
                }
                prev = icon
            }
        }
        if (prev != null) {
            // The last visible icon aggregates up to the end of the day.
            aggregatePrecipitation(prev, null)
        }
    }

    /**
     * Reuses the child named by the counter, or creates it on first use. It resets visibility,
     * scale (0.9 on phones, 1.2 otherwise) and alpha, because a previous layout may have hidden or
     * changed it.
     */
    private fun nextIcon(): WeatherIconControl {
        val iconName = "icon_$iconCounter"
        iconCounter++
        var icon = getChildByNameOrNull(iconName) as WeatherIconControl?
        if (icon == null) {
            icon = WeatherIconControl(iconTree.requireTree())
            icon.name = iconName
            addChild(icon)
        }
        icon.isVisible = true
        icon.setIconScale(if (timeBar.hud.formFactor == FormFactor.PHONE) 0.9f else 1.2f)
        icon.alpha = 0.9f
        return icon
    }

    /**
     * The live icon is a single child named "icon_live", taken from the large tree and drawn fully
     * opaque.
     */
    private fun obtainLiveIcon(): WeatherIconControl {
        var icon = getChildByNameOrNull("icon_live") as WeatherIconControl?
        if (icon == null) {
            icon = WeatherIconControl(largeIconTree.requireTree())
            icon.name = "icon_live"
            addChild(icon)
        }
        icon.alpha = 1.0f
        icon.isVisible = true
        return icon
    }

    // Moves each visible child before the visible children that lie to its right
    private fun sortChildrenByX() {
        // Swaps each visible child leftward past any visible child with a larger x. Hidden
        // children keep their slots and are never compared.
        children.forEachIndexed { index, child ->
            var position = index
            if (child.isVisible && position != 0) {
                for (j in position - 1 downTo 0) {
                    val other = children[j]
                    if (other.isVisible && child.x < other.x) {
                        children[j] = child
                        children[position] = other
                        position = j
                    }
                }
            }
        }
    }

    /**
     * For a precipitation icon with a known intensity, scans the intervals from the icon's own
     * interval up to just before the next icon's interval, or up to the end of the day. It raises
     * level and intensity to the maximum found among intervals whose picked icon is in the same
     * group. If an end interval is not found, the range can be empty and the values stay
     * unchanged.
     */
    private fun aggregatePrecipitation(icon: WeatherIconControl, next: WeatherIconControl?) {
        val forecast = timeBar.location.weather.forecast
        var lastIndex = forecast.findIntervalIndex(dayEndGmt())
        if (WeatherIcon.hasPrecipitation(icon.iconId) && !icon.precipitationIntensity.isNaN()) {
            val group = WeatherIcon.getGroup(icon.iconId)
            var index = forecast.findIntervalIndex(icon.time)
            if (index == -1) {
                index = 0
            }
            if (next != null) {
                lastIndex = forecast.findIntervalIndex(next.time) - 1
            }
            var level = icon.precipitationLevel
            var intensity = icon.precipitationIntensity
            for (i in index..lastIndex) {
                val interval = forecast.intervals[i]
                val stage = requireStage() as YoStage
                val isNight = timeBar.location.isNightAt(interval.start)
                val weather = interval.weather
                val iconId = stage.iconManager.pickIcon(weather, isNight)
                val intervalGroup = WeatherIcon.getGroup(iconId)
                val intervalLevel = WeatherIcon.getPrecipitationLevel(iconId)
                val value = weather.sky.precipitation.intensity
                if (group == intervalGroup) {
                    if (PrecipitationLevel.compare(intervalLevel, level) > 0) {
                        level = intervalLevel
                    }
                    if (value > intensity) {
                        intensity = value
                    }
                }
            }
            icon.precipitationIntensity = intensity
            icon.precipitationLevel = level
        }
    }

    // Spreads up to four extra icons between the given icon and endX
    private fun fillGap(icon: WeatherIconControl?, endX: Float, isLast: Boolean = false) {
        if (icon == null) {
            return
        }
        if (endX.isNaN()) {
            severe("endX is NaN")
            return
        }
        val dpiScale = requireStage().uiManager.dpiScale
        val timeZone = timeBar.moment.timeZone
        val margin = dpiScale * 2.0f
        val startX = icon.x + icon.width - margin
        val slotWidth = icon.width - margin * 2
        val space = endX - startX
        // Each new icon needs its slot plus a spacing factor: 1.5 slots between two icons, 0.5 at
        // the end of the range. Example: slotWidth 20 and space 100 give 2 icons normally, or 3 at
        // the end. The count is capped at 4, and a count of zero or less adds nothing.
        var count = floor(space / ((if (isLast) 0.5f else 1.5f) * slotWidth + slotWidth)).toInt()
        if (count > 4) {
            count = 4
        }
        val countF = count.toFloat()
        val free = space - slotWidth * countF
        // Between two icons the free space is split into count + 1 equal gaps. At the end it is
        // split into count gaps, so the last filler ends at endX. Example: free 60 and count 2
        // give steps of 20.
        var step = free / (count + 1)
        if (isLast) {
            step = free / countF
        }
        val firstX = startX + step
        val forecast = timeBar.location.weather.forecast
        for (i in 0 until count) {
            val x = i * (slotWidth + step) + firstX
            // Converts the local time under x to GMT. Positions with no forecast interval get no
            // filler.
            val time = timeBar.xToTime(x) - (3600000L * timeZone).toLong()
            val interval = forecast.findInterval(time)
            if (interval != null) {
                val isNight = timeBar.location.isNightAt(time)
                val filler = nextIcon()
                filler.time = time
                filler.setWeather(interval.weather, isNight)
                filler.x = x
                filler.y = icon.y
            }
        }
    }

    /**
     * The next local midnight expressed in GMT: with timeZone +2, that is local midnight minus
     * 7,200,000 ms.
     */
    private fun dayEndGmt(): Long {
        val moment = timeBar.moment
        val timeZone = moment.timeZone
        return moment.localDayStart + 86400000L - (3600000L * timeZone).toLong()
    }

    override fun doLayout() {
        // A bar with zero width or height is not laid out at all.
        if (timeBar.width == 0.0f) {
            return
        }
        if (timeBar.height == 0.0f) {
            return
        }
        val moment = timeBar.moment
        val isLive = timeBar.isLive
        isWeatherDirty = false
        val dpiScale = requireStage().uiManager.dpiScale
        val size = children.size
        // Hiding everything first leaves unused pooled icons hidden after this layout.
        for (i in 0 until size) {
            (children[i] as WeatherIconControl).isVisible = false
        }
        height = 25 * dpiScale
        iconCounter = 0
        val startTime: Long
        val endTime: Long
        if (isLive) {
            startTime = timeBar.rangeStart
            endTime = timeBar.rangeEnd
        } else {
            startTime = moment.localDayStart
            endTime = 86400000L + startTime
        }
        layoutRange(startTime, endTime)
        // A live bar spanning several days gets a second pass from rangeEnd to the time at this
        // layer's right edge.
        if (isLive && !timeBar.isSingleDay) {
            val edgeTime = timeBar.xToTime(width)
            check(!Clock.isUnset(edgeTime)) { "width=$width" }
            layoutRange(endTime, edgeTime)
        }
        postLayout()
    }

    override fun doDispose() {
        iconTree.dispose()
        largeIconTree.dispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Listeners added here are removed in doStageRemoved. The live moment model updates itself
        // and uses the model's debug weather setting.
        timeBar.location.onChange.add(onLocationChange)
        liveMomentModel = MomentModel(timeBar.location, "WeatherLayer")
        liveMomentModel.weather.onChange.add(onMomentWeatherChange)
        liveMomentModel.setAutoUpdate(true)
        liveMomentModel.weatherController.setDebugWeather(YoModel.debugWeather)
        invalidateLayout()
    }

    override fun doStageRemoved() {
        timeBar.location.onChange.remove(onLocationChange)
        liveMomentModel.weather.onChange.remove(onMomentWeatherChange)
        liveMomentModel.dispose()
        super.doStageRemoved()
    }

    fun invalidateWeather() {
        isWeatherDirty = true
        invalidate()
    }

    companion object {
        /**
         * Zero, so every margin term in the overlap arithmetic drops out.
         */
        private const val ICON_MARGIN = 0.0f
    }
}

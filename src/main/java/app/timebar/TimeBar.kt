package app.timebar

import app.hud.Control
import app.location.LocationModel
import app.screen.BaseScreen
import i18n.Localizer
import moment.MomentModel
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Stripe
import rs.lib.mp.pixi.SubTextureImage
import scene.actors.ControlPlacement
import time.Clock
import time.WeatherState
import kotlin.math.max

private const val HOUR_MS = 3_600_000L

/**
 * The time bar: today's hours and the forecast days after it on one horizontal line, with a
 * cursor at [moment], the hour labels ([TimeLineLayer]) on today's tab and the forecast's weather
 * icons ([WeatherLayer]) under them. Dragging along the bar moves the moment; the free version's
 * limit stops the bar at the last allowed day. Times along the bar are the place's local times.
 */
class TimeBar(val view: BaseScreen, val location: LocationModel, val momentModel: MomentModel) : Control() {
    override val styleName: String
        get() = "TimeBar"

    /** The moment the cursor shows; the owner copies it to and from the main moment. */
    val moment = WeatherState()

    var todaySkin: DisplayObject? = null
    var todayBackSkin: DisplayObject? = null
    var tomorrowSkin: DisplayObject? = null

    /** Space left free at each end of the bar. */
    var sideMargin = 0f

    /** Gap between the day sections. */
    var gapWidth = 0f

    val todayTab = Tab()
    val cursor = Cursor()
    val minorTicks = Ticks()

    /** Days shown for the free version, -1 for no limit. */
    private var limitedDaysCount = -1
    private var minHoursToFillScreen = 0
    private var forecastHours = 0

    init {
        addChild(todayTab)
        addChild(minorTicks)
        addChild(cursor)
        onMotion.add(::onPointer)
    }

    fun setLimitedDaysCount(days: Int) {
        limitedDaysCount = days
        invalidate()
    }

    /** The bar always spans at least this many hours, however few the forecast has. */
    fun setMinHoursToFillScreen(hours: Int) {
        minHoursToFillScreen = hours
        invalidate()
    }

    fun setForecastHours(hours: Int) {
        forecastHours = hours
        invalidate()
    }

    /** Start of the bar: the local day start of today. */
    val rangeStart: Long
        get() = Clock.startOfDay(Clock.localNow(moment.timeZone))

    /** End of the bar, local time. */
    val rangeEnd: Long
        get() {
            var hours = max(max(forecastHours, minHoursToFillScreen), 24)
            if (limitedDaysCount >= 0) hours = hours.coerceAtMost(max(limitedDaysCount, 1) * 24)
            return rangeStart + hours * HOUR_MS
        }

    fun timeToX(time: Long): Float {
        val span = (rangeEnd - rangeStart).toFloat()
        return sideMargin + (width - 2 * sideMargin) * (time - rangeStart) / span
    }

    fun xToTime(x: Float): Long {
        val w = width - 2 * sideMargin
        if (w <= 0f) return rangeStart
        return rangeStart + ((x - sideMargin) / w * (rangeEnd - rangeStart)).toLong()
    }

    /** Moves the cursor back to now: the bar's moment goes live. */
    fun scrollToNow() {
        moment.setLive(true)
        moment.apply()
        invalidate()
    }

    private fun onPointer(e: PointerEvent) {
        if (!isInteractive || !(e.isDownAction || e.isMoveAction)) return
        val time = xToTime(e.localX).coerceIn(rangeStart, rangeEnd)
        // Near now the moment goes live again.
        val now = Clock.localNow(moment.timeZone)
        if (kotlin.math.abs(time - now) < HOUR_MS / 4) {
            moment.setLive(true)
        } else {
            moment.setLive(false)
            moment.setLocalTime(time)
        }
        moment.apply()
        invalidate()
    }

    override fun updateLayout() {
        super.updateLayout()
        todayTab.x = sideMargin
        todayTab.width = max(0f, timeToX(rangeStart + Clock.DAY) - sideMargin - gapWidth)
        minorTicks.x = sideMargin
        minorTicks.y = height - minorTicks.height
        minorTicks.width = width - 2 * sideMargin
        cursor.x = timeToX(moment.localTime)
        cursor.height = height
        timeLineLayer?.let {
            it.setSize(width, todayTab.height)
            it.invalidate2()
        }
        weatherLayer?.let {
            it.y = todayTab.height
            it.width = width
            it.invalidateLayout()
        }
    }

    private var timeLineLayer: TimeLineLayer? = null
    private var weatherLayer: WeatherLayer? = null

    /** The layers come once the HUD's skin has styled the bar (the labels take today's tab font). */
    override fun doInit() {
        super.doInit()
        timeLineLayer = TimeLineLayer(this).also {
            it.fontStyle = checkNotNull(todayTab.fontStyle) { "TimeBar.todayTab.fontStyle" }
            it.setStripe(Stripe())
            addChildAt(it, children.indexOf(cursor))
        }
        weatherLayer = WeatherLayer(this).also { addChildAt(it, children.indexOf(cursor)) }
    }

    // What the layers read off the bar.
    /** The moment the bar shows, as its layers name it. */
    val timeline: WeatherState get() = moment

    val isLive: Boolean get() = moment.isLive()

    val isToday2: Boolean get() = moment.isToday()

    /** The bar spans one day only. */
    val isSingleDay: Boolean get() = rangeEnd - rangeStart <= Clock.DAY

    val dayGap: Float get() = gapWidth

    val minimalHoursToFillScreen2: Int get() = minHoursToFillScreen

    val isRtl: Boolean get() = Localizer.isRtl

    val isFocused: Boolean get() = stage != null && hasFocus()

    /** The HUD screen the bar is on. */
    val hud: BaseScreen get() = view

    /** An x along the bar as it lies in the bar, mirrored for right-to-left layouts. */
    fun toLocalX(x: Float): Float = if (isRtl) width - x else x

    /** The tab behind today's hours. */
    class Tab : Control() {
        var timeStripe: DisplayObject? = null
            set(value) {
                field?.removeFromParent()
                field = value
                if (value != null) addChild(value)
            }
        var fontStyle: ControlPlacement? = null
    }

    /** The hour ticks under the bar. */
    class Ticks : Control() {
        var fontStyle: ControlPlacement? = null
    }

    /** The cursor: its picture with shadow, glow and a dot on the line. */
    class Cursor : Control() {
        var cursorTexture: SubTextureImage? = null
        var shadowTexture: SubTextureImage? = null
        var dotTexture: SubTextureImage? = null
        var glowTexture: SubTextureImage? = null

        /** Fades the cursor's glow and shadow with the HUD. */
        fun setFadeAlpha(alpha: Float) {
            glowTexture?.alpha = alpha
            shadowTexture?.alpha = alpha
        }

        public override fun updateLayout() {
            super.updateLayout()
            // Added once: a removal would invalidate the layout again.
            listOfNotNull(shadowTexture, glowTexture, cursorTexture, dotTexture).forEach { if (it.parent != this) addChild(it) }
            cursorTexture?.let { it.x = -it.width / 2 }
            shadowTexture?.let { it.x = -it.width / 2 }
            glowTexture?.let { it.x = -it.width / 2 }
            dotTexture?.let {
                it.x = -it.width / 2
                it.y = height - it.height
            }
        }
    }

    fun asSitTask(): TimeBar = this
}

/** The time bar, as the slideshow names the control its finger points at. */
typealias SitTask = TimeBar

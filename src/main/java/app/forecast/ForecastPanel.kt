package app.forecast

import color.ColorUtil
import app.hud.Control
import app.hud.DeviceType
import app.location.LocationModel
import app.screen.BaseScreen
import app.timebar.TimeBar
import rs.lib.mp.ui.LayoutContainer2
import rs.lib.mp.ui.layout.HorizontalLayout
import time.Clock
import time.WeatherState

/**
 * The forecast panel: a row of day tiles, one per local day from today to the last forecast day.
 * A tapped tile becomes [selectedDate]; tiles from the highlight start on show no weather (the
 * free version's limit).
 */
class ForecastPanel(val screen: BaseScreen, val location: LocationModel) : Control() {
    /** Scratch colour of the tiles' holiday colouring. */
    val margins = ColorUtil.Hsl()

    /** The day picked in the panel; live while today is picked. */
    val selectedDate = WeatherState()

    var padding = 0
    var tileColor = 0
    var tileAlpha = 1f
    var tileGap = 0f

    /** When set, the row is shifted so the selected tile stays inside the panel. */
    private var autoScroll = false

    /** Index of the first day shown without weather, -1 for none. */
    private var highlightStart = -1

    private var focusVisible = false
    private val row = LayoutContainer2(HorizontalLayout())
    private val tiles = ArrayList<DayTile>()

    override val styleName: String
        get() = "ForecastPanel"

    val timeBar: TimeBar
        get() = screen.screen.timeBarController.view

    init {
        addChild(row)
    }

    fun isWideLayout(): Boolean = screen.screenLayout != DeviceType.PHONE

    fun setAutoScroll(value: Boolean) {
        autoScroll = value
    }

    fun setHighlightStart(days: Int) {
        highlightStart = days
        tiles.forEachIndexed { i, tile -> tile.setWeatherDisabled(days >= 0 && i >= days) }
    }

    fun setFocusVisible(value: Boolean) {
        if (focusVisible == value) return
        focusVisible = value
        invalidate()
    }

    fun selectToday() {
        selectedDate.setLive(true)
        selectedDate.apply()
    }

    /** Picks the day at [localTime], a time in the location's local time. */
    fun setSelectedTime(localTime: Long) {
        selectedDate.setLive(false)
        selectedDate.setGmt(Clock.shiftByHours(localTime, -selectedDate.timeZone))
        selectedDate.apply()
    }

    fun onTileSelected(tile: DayTile) {
        tiles.forEach { it.setSelected(it === tile) }
        if (autoScroll) updateTileVisibility(tile)
    }

    /** Shifts the row so [tile] lies inside the panel. */
    fun updateTileVisibility(tile: DayTile) {
        val left = row.x + tile.x
        if (left < padding) {
            row.x += padding - left
        } else if (left + tile.width > width - padding) {
            row.x -= left + tile.width - (width - padding)
        }
    }

    /** One tile per local day of the forecast, today first. */
    private fun rebuildTiles() {
        tiles.forEach { it.removeFromParent(); it.dispose() }
        tiles.clear()
        val intervals = location.forecast.timeline.intervals()
        val offset = location.info()?.offset() ?: 0f
        val today = Clock.dayStartGmt(offset)
        val last = if (intervals.isEmpty()) today else Clock.startOfDay(Clock.shiftByHours(intervals.last().gmt(), offset))
        val count = (Clock.daysBetween(last, today) + 1).toInt().coerceAtLeast(1)
        for (i in 0 until count) {
            val tile = DayTile(this)
            tile.getTimeState().timeZone = offset
            tile.getTimeState().setGmt(Clock.shiftByHours(today + i * Clock.DAY, -offset))
            tile.getTimeState().setLive(i == 0)
            tile.setDateOnly(i == 0)
            tile.setWeatherDisabled(highlightStart >= 0 && i >= highlightStart)
            tiles.add(tile)
            row.addChild(tile)
        }
    }

    override fun doInit() {
        super.doInit()
        (row.getLayout() as HorizontalLayout).gap = tileGap
        selectedDate.timeZone = location.info()?.offset() ?: 0f
        rebuildTiles()
    }

    override fun updateLayout() {
        super.updateLayout()
        row.x = padding.toFloat()
        row.validate()
    }

    private var compactMode = false

    /** The compact form is used on a split stage. */
    fun setCompactMode(value: Boolean) {
        if (compactMode == value) return
        compactMode = value
        invalidate()
    }

    /** The screens hand the panel their time bar; the panel already reads it from the screen (timeBar). */
    fun setTimeBar(bar: TimeBar) {
    }

    private var autoHeight = true

    /** With auto height the panel takes the height of its tiles; the TV layout sets the height itself. */
    fun setAutoHeight(value: Boolean) {
        if (autoHeight == value) return
        autoHeight = value
        invalidate()
    }

    private var multiline = false

    /** Whether the tiles may wrap to a second row. */
    fun setMultiline(value: Boolean) {
        if (multiline == value) return
        multiline = value
        invalidate()
    }

    /** Room left free before the first tile, in pixels. */
    var startInset = 0f
        private set

    fun setStartInset(value: Float) {
        if (startInset == value) return
        startInset = value
        invalidate()
    }
}

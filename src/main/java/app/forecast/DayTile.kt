/*
 * Shows one forecast day as a tappable tile: a title, a weather icon, a temperature and a lock
 * image, or, in date-only mode, a month/day label with a translated "Today" text. Content is
 * rebuilt lazily: location weather changes, coming on screen, doInit and invalidateDay set the
 * dirty flag, and the next onUpdate runs refreshContent once before reapplying sizes and colors.
 * Listening for location changes and pointer motion follows the on-screen state, which
 * updateOnScreenState recomputes from parent and visibility on each visibility or stage change.
 * The font style setters and setDateOnly have to be called before doInit, which reads them. A tap
 * sets the owning ForecastPanel's selected time and reports this tile to it.
 */
package app.forecast

import analytics.Analytics
import app.hud.Control
import app.hud.ControlManager
import app.hud.DeviceType
import app.location.LocationDelta
import color.ColorTransformUtils
import color.ColorUtil
import device.Device
import geometry.Point2
import i18n.DateFormats
import i18n.Localizer
import util.Interpolator
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import rs.core.event.Event
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.ui.LayoutContainer2
import rs.lib.mp.ui.SkinnedContainer
import scene.actors.ControlPlacement
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import time.Clock
import time.DateText
import time.WeatherState
import units.UnitFormatter
import weather.WeatherIcon
import weather2.WeatherStage
import app.world.ForecastInterval
import weather.WeatherIconFrames as WeatherUtil
import app.world.WeatherRecord

/**
 * createLayout lives in the companion because it is evaluated in the superclass constructor call,
 * before this instance exists.
 */
class DayTile(private val panel: ForecastPanel) : SkinnedContainer(LayoutContainer2(createLayout())) {

    private val tileName = "DayTile"
    private lateinit var titleLabel: LabelText
    private lateinit var temperatureLabel: LabelText
    private lateinit var weatherIcon: WeatherIcon
    private lateinit var limitedWeatherStub: DisplayObject
    private lateinit var selectionUnderline: ColorQuad
    private val timeState = WeatherState()
    /**
     * One instance is reused by every computeTemperature call, which resets it with set before
     * blending.
     */
    private val temperatureBlend = TemperatureBlender()
    private var pressPoint: Point2? = null
    private var weatherData: WeatherRecord? = null
    private var highlighted3 = false
    private lateinit var smallFontStyle: ControlPlacement
    private lateinit var mediumFontStyle: ControlPlacement
    /**
     * Set by change sources and cleared only in onUpdate, so several changes before one frame
     * cause a single refresh.
     */
    private var dirty = false
    private var weatherDisabled = false
    private var selected = false
    private var pressedBackground: DisplayObjectContainer? = null
    private var overrideBackground: DisplayObject? = null
    private var compact = false
    private var dateOnly = false
    private lateinit var hackContentLayout: HorizontalLayout
    /**
     * Cached result of updateOnScreenState; only a change of this value adds or removes the motion
     * listener.
     */
    private var onScreen = false

    /**
     * Only deltas flagged all or weather mark the tile dirty; the casts assume the signal always
     * carries a DeltaEvent holding a LocationDelta.
     */
    private val locationListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val delta = value as DeltaEvent
            val update = delta.delta as LocationDelta
            if (update.all || update.weather) {
                this@DayTile.dirty = true
                invalidate()
            }
        }
    }

    /**
     * Events are ignored while the panel is not interactive; a second pointer cancels the press
     * and captures the event, so a pinch never opens a day.
     */
    private val motionListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val e = value as PointerEvent
            if (!panel.isInteractive) {
                return
            }
            if (e.pointerCount > 1) {
                setPressed(false)
                e.isCaptured = true
                return
            }
            if (e.isDownAction) {
                onPressDown(e)
            } else if (e.isMoveAction) {
                onHold(e)
            } else if (e.isUpAction) {
                onTap(e)
            }
        }
    }

    private val focusVisibleListener: (Any?) -> Unit = { onFocusVisibleChange() }

    /**
     * Any change on the touch system reapplies colors, since they all come from its skin
     * properties.
     */
    private val dayChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyColors()
        }
    }

    init {
        name = "dayTile"
        isInteractive = true
        buttonMode = true
        setFocusEnabled(true)
    }

    private fun removeMotionListener() {
        onMotion.remove(motionListener)
    }

    private fun applyColors() {
        // getStageSkin requires a stage, so colors can only be applied while attached.
        if (stage == null) return
        val selectedTime = timeState.localTime
        val labelColor = getTitleLabel()
        var labelColorValue = getStageSkin().getIntProperty("minorColor")
        val labelBkgColor = getStageSkin().getIntProperty("backgroundColor")
        var labelAlpha = getStageSkin().getFloatProperty("alpha")

        // On holidays the background and minor colors are converted to HSL into panel.margins,
        // overwriting it on each call, fixed hue, saturation and lightness are set there, and the
        // title gets a fixed color.
        if (panel.location.getHolidayCalendar().isHoliday(selectedTime)) {
            ColorUtil.toHsl(labelBkgColor, panel.margins)
            ColorUtil.toHsl(labelColorValue, panel.margins)

            panel.margins.setHue(0.02f)
            panel.margins.setSaturation(0.6f)
            panel.margins.setLightness(0.9f)
            labelColorValue = 0xFEDC8A
        }

        // A focus-visible highlight overrides both the skin color and the holiday color and forces
        // full alpha.
        if (isHighlighted() && getStageSkin().focusManager.isFocusVisible) {
            labelColorValue = this.tint
            labelAlpha = 1f
        }

        // A disabled world halves the alpha, e.g. a skin alpha of 0.8 becomes 0.4.
        if (!isWorldEnabled) {
            labelAlpha *= 0.5f
        }

        labelColor.multColor = labelColorValue
        labelColor.alpha = labelAlpha

        val temperatureColor = getTemperatureLabel()
        var tempColorValue = getStageSkin().getIntProperty("minorColor")
        var tempAlpha = getStageSkin().getFloatProperty("alpha")
        if (isHighlighted() && getStageSkin().focusManager.isFocusVisible) {
            tempColorValue = this.tint
            tempAlpha = 1f
        }

        if (!isWorldEnabled) {
            tempAlpha *= 0.5f
        }

        temperatureColor.multColor = tempColorValue
        temperatureColor.alpha = tempAlpha

        // The icon is always reset to white; with skin alpha 1.0 it gets 0.9, or 0.45 when the
        // world is disabled.
        var iconAlpha = getStageSkin().getFloatProperty("alpha") * 0.9f
        if (!isWorldEnabled) {
            iconAlpha *= 0.5f
        }

        weatherIcon.color = 0xFFFFFF
        weatherIcon.alpha = iconAlpha
    }

    private fun refreshContent() {
        if (dateOnly) {
            updateDateLayout()
        } else {
            updateWeatherContent()
        }
    }

    private fun updateWeatherContent() {
        val location = panel.location
        val weatherInfo = location.forecast.timeline
        // Cleared first so a time with no forecast interval hides the icon instead of showing the
        // previous day's weather.
        weatherData = null
        val moment = weatherInfo.findInterval(timeState.currentTime())
        if (moment != null) {
            weatherData = moment.weather()
        }

        val selectedTime = timeState.localTime
        getTitleLabel().text = formatDate(selectedTime)
        updateTemperatureLabel(moment)
        updateWeatherIcon()
        limitedWeatherStub.isVisible = weatherDisabled
        // Both the content and the lock's own box are relaid out, since the visibility of the
        // icon, temperature and lock may have changed.
        checkNotNull(getContent()).invalidateLayout()
        (limitedWeatherStub.parent as LayoutContainer2).invalidateLayout()
    }

    /**
     * Subscribes only while on screen and on a stage; checking has first keeps the listener from
     * being added twice, so the method can be called repeatedly.
     */
    private fun updateStageListener() {
        val changed = onScreen && stage != null
        val listening = panel.location.changeSignal.has(locationListener)
        if (listening != changed) {
            if (changed) {
                panel.location.changeSignal.add(locationListener)
            } else {
                panel.location.changeSignal.remove(locationListener)
            }
        }
    }

    private fun getStageSkin(): ControlManager {
        return requireStage().touchSystem
    }

    private fun updateWeatherIcon() {
        // The icon is hidden when weather is disabled or no interval covered the tile's time.
        val missingWeather = weatherDisabled || weatherData == null
        weatherIcon.isVisible = !missingWeather
        if (missingWeather) return
        weatherIcon.setWeather(checkNotNull(weatherData), false)
        if (WeatherUtil.isUnknown(weatherIcon.index)) {
            weatherIcon.opacity = Float.NaN
        }
        val container = weatherIcon.parent as Control
        container.invalidateLayout()
    }

    private fun updateTemperatureLabel(moment: ForecastInterval?) {
        val temperatureLabel = getTemperatureLabel()
        val temperature = computeTemperature(moment)
        // NaN from computeTemperature (disabled or no interval) hides the label rather than
        // printing a number.
        val missingTemperature = temperature.isNaN() || weatherDisabled
        temperatureLabel.isVisible = !missingTemperature
        if (missingTemperature) return
        var text = UnitFormatter.formatValue("temperature", temperature, false)
        // The degree sign is appended only when the selected unit system's text lacks one, e.g.
        // "21" becomes "21°".
        if (!units.UnitSystems.getSelected().isDegreeSignIncluded()) {
            text += "°"
        }
        temperatureLabel.text = text
        val container = temperatureLabel.parent as Control
        container.invalidateLayout()
    }

    private fun updateDateLayout() {
        val stage = requireStage()
        val scale = stage.touchSystem.scale
        val selectedTime = timeState.localTime
        val dateLabel = getTitleLabel()
        val monthNames = DateFormats.getMonthNames()
        // Clock months are 1-based, so month 3 reads monthNames[2].
        val month = monthNames[Clock.getMonth(selectedTime) - 1]

        // Set day
        val day = "" + Clock.getDayOfMonth(selectedTime)
        val locale = Localizer.getLanguage(Localizer.locale)
        var dateText = DateText.formatMonthDay(month, day, locale)
        // month before day for Farsi/Arabic
        if ("fa" == locale || "ar" == locale) {
            dateText = month + " " + day
        }

        // The start padding scales with the touch system, e.g. scale 2 gives 5.
        hackContentLayout.startPadding = 2.5f * scale
        // small hack
        dateLabel.x = 0f
        // end of hack
        dateLabel.text = dateText
        weatherIcon.isVisible = false
        (dateLabel.parent as Control).invalidateLayout()
        checkNotNull(getContent()).invalidateLayout()
        // In date-only mode the temperature label carries the translated "Today" text.
        getTemperatureLabel().text = Localizer.translate("Today")
    }

    private fun updateOnScreenState() {
        // On screen means attached to a parent and visible; returning early when unchanged keeps
        // listeners from being added twice.
        val nextOnScreen = parent != null && isVisible
        if (onScreen == nextOnScreen) return
        onScreen = nextOnScreen
        updateStageListener()
        // Coming on screen forces a refresh because location changes were not heard while off
        // screen; going off screen only drops the motion listener, as the location listener is
        // handled by updateStageListener.
        if (nextOnScreen) {
            addMotionListener()
            dirty = true
            invalidate()
            return
        }
        removeMotionListener()
    }

    private fun openDayPanel() {
        if (dateOnly) {
            // Select today
            panel.selectToday()
        } else {
            // The panel receives this tile's local time, so each tile selects its own day.
            panel.setSelectedTime(timeState.localTime)
        }
        panel.onTileSelected(this)
    }

    private fun createLockOverlay(): DisplayObject {
        val lockPic = WeatherStage.instance.uiAtlas.getRequiredTextureRegion("lock")
        val lock = SubTextureImage(lockPic)
        val fs = ColorTransformUtils.create()
        ColorTransformUtils.setColor(fs, 0xffffff, 0.2f)
        lock.setColorTransform(fs)
        return lock
    }

    /**
     * Returns NaN when weather is disabled or no interval exists; otherwise starts from the
     * interval's value and, when a next interval exists, blends toward it by elapsed fraction,
     * e.g. interval at 12:00, next at 15:00, current 13:00 gives progress 1/3.
     */
    private fun computeTemperature(moment: ForecastInterval?): Float {
        if (weatherDisabled) {
            return Float.NaN
        }
        if (moment == null) {
            return Float.NaN
        }
        val blend = temperatureBlend
        blend.set(moment.weather().value.value)
        val next = moment.next
        if (next != null) {
            val progress = (timeState.currentTime() - moment.gmt()).toFloat() / (next.gmt() - moment.gmt())
            blend.blend(next.weather().value.value, progress)
        }
        return blend.getValue()
    }

    private fun formatDate(timestamp: Long): String {
        return DateFormats.formatDate(timestamp, Localizer.getLanguage(Localizer.locale))
    }

    private fun onFocusVisibleChange() {
        scheduleSkinUpdate()
        applyColors()
    }

    private fun onPressDown(e: PointerEvent) {
        pressPoint = Point2(e.localX, e.localY)
        setPressed(true)
    }

    /**
     * Releases without an active press, such as after a drag or multi-pointer cancel, do nothing;
     * the panel's tile visibility is updated for every completed press, while the day opens only
     * if the pointer still hits the tile.
     */
    private fun onTap(e: PointerEvent) {
        if (!isPressed()) {
            return
        }
        setPressed(false)
        panel.updateTileVisibility(this)
        if (isHit && e.action != 3) {
            openDayPanel()
            Analytics.logEvent("day_tap", null)
        }
    }

    private fun onHold(e: PointerEvent) {
    }

    companion object {
        private fun createLayout(): VerticalLayout {
            val layout = VerticalLayout()
            layout.horizontalAlign = 5
            layout.verticalAlign = 2
            return layout
        }
    }

    private fun addMotionListener() {
        onMotion.add(motionListener)
    }

    override fun onOtherKey(e: RsKeyEvent) {
        // Only a first, unmodified press of this key highlights the panel's time bar and is
        // consumed; everything else goes to the superclass.
        if (e.keyCode == 20 && e.modifiers == 0 && e.getRepeatCount() == 0) {
            panel.timeBar.setHighlighted(true)
            e.consumed = true
        } else {
            super.onOtherKey(e)
        }
    }

    override fun onUpdate() {
        // The dirty check runs before sizing so the new text is measured in this same update.
        if (dirty) {
            dirty = false
            refreshContent()
        }

        val stage = requireStage()
        val scale = stage.touchSystem.scale

        // Scale the icon to get bigger for big deviceType.
        val isPhone = getDeviceType() == DeviceType.PHONE
        weatherIcon.scaleFactor = if (isPhone) 0.9f else 1.2f
        val scaledPadding = (if (isPhone) 7 else 12) * scale
        hackContentLayout.gap = scaledPadding

        val h = height
        // The underline is not in the layout, so it is pinned here to the bottom, e.g. height 120
        // and underline 6 give y 114, and stretched to full width.
        selectionUnderline.y = h - selectionUnderline.height
        selectionUnderline.width = width
        // Colors are reapplied every update, so focus and world-enabled changes show without extra
        // signals.
        applyColors()
        super.onUpdate()
    }

    override val styleName: String get() {
        return tileName
    }

    override fun isHighlighted(): Boolean {
        return super.isHighlighted()
    }

    override fun doDispose() {
        // Only the motion listener is removed here; the location and skin listeners are dropped in
        // doStageRemoved.
        removeMotionListener()
        weatherData = null
    }

    override fun doInit() {
        val stage = requireStage()
        val scale = stage.touchSystem.scale
        var label: LabelText
        val content = getContent() as LayoutContainer2
        (content.getLayout() as VerticalLayout).gap = panel.tileGap
        val smallFontStyle = getSmallFontStyle()
        var titleFontStyle = smallFontStyle
        // Tablets use the medium font for the title, other devices the small one.
        if (Device.isTablet()) {
            titleFontStyle = getMediumFontStyle()
        }

        val snapshotSystem = stage.spriteSystem
        val uiFactory = TextFieldFactory
        label = uiFactory.create(titleFontStyle)
        label.name = "title"
        titleLabel = label
        content.addChild(label)

        val box = LayoutContainer2(HorizontalLayout().also { hackContentLayout = it })
        box.name = "hc"
        hackContentLayout.startPadding = 0f
        hackContentLayout.endPadding = 0f
        hackContentLayout.verticalAlign = 2
        content.addChild(box)

        val t = WeatherIcon(WeatherUtil.textures(WeatherStage.instance.uiAtlas))
        t.name = "sky_icon"
        weatherIcon = t
        box.addChild(t)

        // The temperature label uses the small font only for a date-only tile on a non-tablet.
        val f = if (dateOnly && !Device.isTablet()) {
            getSmallFontStyle()
        } else {
            getMediumFontStyle()
        }
        label = uiFactory.create(f)
        label.name = "temperature"
        temperatureLabel = label
        // The pivot is floored to whole pixels, e.g. scale 1.5 gives 6.
        label.pivotX = Math.floor((scale * 4).toDouble()).toFloat()
        box.addChild(label)

        // Selection underline
        selectionUnderline = ColorQuad()
        selectionUnderline.color = 0xffffff
        selectionUnderline.alpha = 0.5f
        selectionUnderline.height = 3 * scale
        // Added to the tile itself rather than the content container, so the vertical layout
        // leaves it alone and onUpdate positions it.
        addChild(selectionUnderline)

        // The lock exists only if dateOnly was false here, and updateWeatherContent reads it, so
        // dateOnly must not change from true to false after init.
        if (!dateOnly) {
            val lockOverlay = createLockOverlay()
            limitedWeatherStub = lockOverlay
            box.addChild(lockOverlay)
        }

        // Marks the new, empty labels for filling on the first onUpdate.
        dirty = true
        invalidate()
    }

    /**
     * The focus subscription uses focusVisibleListener, and the same listener must be used in
     * doStageRemoved to unsubscribe.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        updateOnScreenState()
        val ts = requireStage().touchSystem
        ts.changed.add(dayChangeListener)
        ts.focusManager.focusHidden.add(focusVisibleListener)
        // Called explicitly because updateOnScreenState returns early when onScreen is unchanged,
        // while the stage condition has just changed.
        updateStageListener()
    }

    override fun doStageRemoved() {
        // The stage is read before super.doStageRemoved so requireStage still succeeds.
        val ts = requireStage().touchSystem
        ts.changed.remove(dayChangeListener)
        ts.focusManager.focusHidden.remove(focusVisibleListener)
        updateOnScreenState()
        updateStageListener()
        // Removes the location listener whatever updateStageListener decided while the stage was
        // still reachable.
        panel.location.changeSignal.remove(locationListener)
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        // Cancelling the press here makes the following release a no-op in onTap.
        setPressed(false)
    }

    fun getMediumFontStyle(): ControlPlacement {
        return mediumFontStyle
    }

    fun getTimeState(): WeatherState {
        return timeState
    }

    fun getDeviceType(): DeviceType {
        return panel.screen.screenLayout
    }

    override fun setHighlighted(highlighted: Boolean) {
        super.setHighlighted(highlighted)
        // The highlight is mirrored to the panel's focus visibility.
        panel.setFocusVisible(highlighted)
    }

    fun getSmallFontStyle(): ControlPlacement {
        return smallFontStyle
    }

    /**
     * Setting visibility goes through applyVisible so the on-screen state and its listeners follow
     * it.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(visible) = applyVisible(visible)

    fun getTemperatureLabel(): LabelText {
        return temperatureLabel
    }

    fun getTitleLabel(): LabelText {
        return titleLabel
    }

    /**
     * Only marks the day for refresh; the content is rebuilt in the next onUpdate.
     */
    fun invalidateDay() {
        dirty = true
        invalidateLayout()
    }

    fun isHighlighted2(): Boolean {
        return highlighted3
    }

    fun isCompact(): Boolean {
        return compact
    }

    fun setHighlighted3(value: Boolean) {
        this.highlighted3 = value
    }

    override fun validateNow() {
        // Hidden tiles skip validation; their refresh waits until they become visible again.
        if (!isVisible) {
            return
        }
        super.validateNow()
    }

    fun setCompact(value: Boolean) {
        this.compact = value
    }

    private fun applyVisible(visible: Boolean) {
        if (super.isVisible == visible) return
        super.isVisible = visible
        updateOnScreenState()
    }

    /**
     * Does not mark the tile dirty, so the change shows at the next refresh.
     */
    fun setWeatherDisabled(value: Boolean) {
        this.weatherDisabled = value
    }

    fun setMediumFontStyle(value: ControlPlacement) {
        this.mediumFontStyle = value
    }

    /**
     * Selection hides the underline and, in chooseSkin, counts like a press.
     */
    fun setSelected(value: Boolean) {
        if (selected == value) return
        selected = value
        selectionUnderline.isVisible = !value
        invalidate()
    }

    fun setOverrideBackground(dob: DisplayObject) {
        // The identity check avoids rescheduling the skin for the same object.
        if (overrideBackground === dob) return
        overrideBackground = dob
        scheduleSkinUpdate()
    }

    /**
     * Skins are tried in order: the disabled skin for a focus-visible highlight, the pressed
     * background for a pressed or selected tile in a wide layout, the override for a pressed or
     * selected tile, then the default skin.
     */
    override fun chooseSkin(): DisplayObject? {
        val pressed = isPressed() || selected

        val disabled = getDisabledSkin()
        if (isHighlighted() && disabled != null && getStageSkin().focusManager.isFocusVisible) {
            return disabled
        }

        val pressedBack = pressedBackground
        val override = overrideBackground
        if (pressed && pressedBack != null && panel.isWideLayout()) return pressedBack

        if (pressed && override != null) return override

        return checkNotNull(getDefaultSkin())
    }

    fun setSmallFontStyle(value: ControlPlacement) {
        this.smallFontStyle = value
    }

    /**
     * Read by doInit and refreshContent, so it has to be set before doInit.
     */
    fun setDateOnly(value: Boolean) {
        this.dateOnly = value
    }
}

/*
 * Shows a clock reading made of separate text children: hours, a colon, two-digit minutes, an
 * optional lowercase am/pm marker and an optional date line, all taken from the time in the
 * WeatherState passed in. The first doStageAdded creates the children. Every doStageAdded
 * subscribes to style, timer, moment and time-format events, and doStageRemoved stops the timers
 * and unsubscribes them. updateText fills in the strings and forces a layout pass through
 * onUpdate, which places the pieces around the colon. updateTime and blinkColon run the
 * once-per-second colon blink, and in second 59 a per-frame timer spins the colon instead of
 * hiding it.
 */
package app.indicators

import app.hud.Control
import app.hud.ControlManager as StyleSheet
import i18n.DateFormats
import i18n.Localizer
import device.Device
import rs.core.event.EventListener
import debug.DebugFlags
import android.os.SystemClock
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import scene.actors.ControlPlacement
import time.Clock
import text.TextFormat
import time.TimeFormat
import time.Timer
import time.WeatherState
import java.util.Locale
import kotlin.math.PI
import kotlin.math.floor

class TimeLabel(private val moment: WeatherState) : Control() {

    override val styleName: String = "TimeLabel"

    /**
     * Started only while the colon is animating; each tick refreshes the text and re-evaluates the
     * blink.
     */
    private val secondTimer: Timer = Timer(1000)
    /**
     * Integer division gives a 16 ms interval, about 60 ticks a second, and is used only to rotate
     * the colon.
     */
    private var blinkTimer: Timer = Timer(1000 / 60)

    /**
     * These children are created once, in the first doStageAdded, and must not be touched before
     * that.
     */
    private lateinit var leftTxt: LabelText
    private lateinit var rightTxt: LabelText
    private lateinit var columnTxt: LabelText
    private lateinit var ampmTxt: LabelText
    private lateinit var dateTxt: LabelText

    private var showAmPm = true
    private var blinking = true
    /**
     * With 0, the am/pm width is taken into account when centring; any other value centres on the
     * full width and ignores the marker.
     */
    private var layoutMode = 0

    /**
     * Uptime at which the colon spin started; frameListener measures rotation from it.
     */
    private var lastBlinkTime: Long = 0

    /**
     * Keeps the children from being created again when the control is added to a stage a second
     * time.
     */
    private var stageInitialized = false

    private var showDate = false
    private var highlighted2 = false

    /**
     * Re-evaluates the colon straight away, so turning blinking off shows the colon at once.
     */
    fun setBlinking(value: Boolean) {
        if (blinking == value) return
        blinking = value
        updateTime()
    }

    fun setShowDate(value: Boolean) {
        if (showDate == value) return
        showDate = value
        // Off stage, only the flag is stored; the next doStageAdded picks it up when it chooses
        // fonts and text.
        if (stage == null) return
        updateTextColors()
        updateText()
    }

    /**
     * The font only changes when showDate is also set, and then the digits and am/pm both use the
     * medium font.
     */
    fun setHighlighted2(value: Boolean) {
        if (highlighted2 == value) return
        highlighted2 = value
        if (stage == null) return
        updateTextColors()
        updateText()
    }

    fun updateText() {
        val formatter = TimeFormat.current()
        val time = moment.localTime

        leftTxt.text = formatter.formatHours(time)

        // Whole minutes since midnight of the local time; for example, 5,430,000 ms gives 90
        // minutes, so m is 30 and the text is "30".
        val minutes = floor((time / 60000).toDouble()).toInt()
        val m = minutes % 60
        rightTxt.text = TextFormat.formatTwoDigits(m)

        var hasAmPm = false
        if (showAmPm) {
            val ampm = formatter.formatAmPm(time)
            // An empty result leaves the marker hidden; any text from an earlier call stays in
            // ampmTxt but is not shown.
            if ("" != ampm) {
                hasAmPm = true
                val textStyle = ampm.lowercase(Locale.ROOT)
                ampmTxt.text = textStyle
            }
        }
        ampmTxt.isVisible = hasAmPm

        if (showDate) {
            val localeName = Localizer.locale
            val dayOfMonth = "" + Clock.getDayOfMonth(time)
            val weekDay = Clock.weekDay(time)
            // The weekday and month values are 1-based and are shifted down by one to index the
            // name arrays.
            val day = DateFormats.getWeekdayNames()[weekDay - 1]
            val month = DateFormats.getMonthNames()[Clock.getMonth(time) - 1]
            val dateText = TextFormat.formatDate(month, day, dayOfMonth, localeName)
            dateTxt.text = dateText
        }

        dateTxt.isVisible = showDate

        // Restyles and then lays out synchronously, so positions match the new text widths before
        // the next frame.
        applyStyle()
        invalidate()
        validateNow()
    }

    /**
     * The colon shows, unrotated, on even seconds or when onOff forces it. In second 59 it stays
     * visible and spins, and on other odd seconds it is hidden. For example, 58 shows it, 57 hides
     * it and 59 spins it. Stopping blinkTimer on every call ends the spin when the next minute
     * starts.
     */
    private fun blinkColon(seconds: Int, onOff: Boolean) {
        val on = seconds % 2 == 0 || onOff
        columnTxt.isVisible = true
        columnTxt.rotation = 0f
        blinkTimer.stop()

        if (!on) {
            if (seconds == 59) {
                lastBlinkTime = SystemClock.uptimeMillis()
                blinkTimer.start()
            } else {
                columnTxt.isVisible = false
            }
        }
    }

    /**
     * Chooses fonts rather than colours: huge on large screens, otherwise large. When showDate and
     * highlighted2 are both set, the digits and am/pm use medium. Unlike the first-time setup in
     * doStageAdded, which uses medium on showDate alone, both flags are needed here.
     */
    private fun updateTextColors() {
        val screen = requireStage().touchSystem.requireScreen()
        var largeTextStyle: ControlPlacement = screen.largeFontStyle
        if (Device.isLargeScreen()) largeTextStyle = screen.hugeFontStyle
        var ampmTextStyle: ControlPlacement = screen.ampmFontStyle
        if (showDate && highlighted2) {
            largeTextStyle = screen.mediumFontStyle
            ampmTextStyle = largeTextStyle
        }
        leftTxt.style = largeTextStyle
        columnTxt.style = largeTextStyle
        rightTxt.style = largeTextStyle
        ampmTxt.style = ampmTextStyle
    }

    private fun applyStyle() {
        val style = requireStage().touchSystem
        val color = style.getIntProperty("color")
        // A colour of -1 means none is set, and the existing colours are kept.
        if (color != -1) {
            leftTxt.multColor = color
            columnTxt.multColor = color
            rightTxt.multColor = color
            ampmTxt.multColor = color
            if (dateTxt.isVisible) {
                dateTxt.multColor = color
            }
        }

        var alpha = style.getFloatProperty("alpha")
        // A NaN alpha means none is set; when the control is disabled, a set alpha is halved, for
        // example 0.8 becomes 0.4.
        if (!alpha.isNaN()) {
            if (!this.isWorldEnabled) {
                alpha *= 0.5f
            }
            leftTxt.alpha = alpha
            columnTxt.alpha = alpha
            rightTxt.alpha = alpha
            ampmTxt.alpha = alpha
            if (dateTxt.isVisible) {
                dateTxt.alpha = alpha
            }
        }
    }

    private fun updateTime() {
        secondTimer.stop()

        var colonOn = true
        // The colon only animates for a live moment, with animations enabled and blinking on;
        // otherwise it stays lit and secondTimer stays stopped.
        if (moment.isLive() && !DebugFlags.disableAnimations && blinking) colonOn = false

        // Seconds within the current minute; for example, 125,400 ms leaves 5,400 after the
        // modulo, which gives second 5.
        val seconds = floor(((moment.currentTime() % 60000) / 1000).toDouble()).toInt()
        blinkColon(seconds, colonOn)

        if (!colonOn) secondTimer.start()
    }

    override fun onUpdate() {
        if (stage == null) return

        var h = (leftTxt.height + 0).toInt()
        if (showDate) {
            h += dateTxt.height.toInt()
        }
        // An explicit height wins; otherwise the block's own height, including the date line, is
        // used.
        val layoutHeight = if (!explicitHeight.isNaN()) explicitHeight.toInt() else h

        val ampmWidth = if (ampmTxt.isVisible && layoutMode == 0)
            ampmTxt.width
        else
            0f

        // Gaps scale with the colon's height against 51; for example, a colon 102 high gives a
        // scale of 2, a 12-unit centre gap and a colonGap of the colon width plus 10.
        val textScale = columnTxt.height / 51f
        val centerGap = 6f * textScale
        val colonGap = columnTxt.width + 5 * textScale
        val minuteGap = 0f * textScale
        // The pivot sits at the colon's centre, pushed down by 4 scaled units, so the spin turns
        // around the visual middle of the dots.
        columnTxt.pivotX = floor((columnTxt.width / 2).toDouble()).toFloat()
        columnTxt.pivotY = floor((4f * textScale + columnTxt.height / 2).toDouble()).toFloat()

        // In mode 0, subtracting the marker width and gap centres the whole row of hours, colon,
        // minutes and am/pm; for example, width 300, am/pm 40 and gap 6 put the colon at 127.
        var centerX = (if (layoutMode == 0) (width - ampmWidth - centerGap) else width) / 2
        val halfHeight = h / 2
        // Top of the text block, which is centred vertically inside the layout height.
        val y = layoutHeight / 2f - halfHeight
        columnTxt.x = floor(centerX.toDouble()).toFloat()

        val textY = (y + leftTxt.height / 2).toDouble()
        columnTxt.y = floor(textY).toFloat()
        leftTxt.x = floor((centerX - leftTxt.width - colonGap / 2 - minuteGap).toDouble()).toFloat()
        leftTxt.y = floor(textY).toFloat()
        leftTxt.pivotY = floor((columnTxt.height / 2).toDouble()).toFloat()
        rightTxt.x = floor((centerX + colonGap / 2 + minuteGap).toDouble()).toFloat()
        rightTxt.y = floor(textY).toFloat()
        rightTxt.pivotY = floor((columnTxt.height / 2).toDouble()).toFloat()
        // The marker follows the minutes after the centre gap, with its bottom set 4.5 scaled
        // units above the minutes' vertical middle.
        ampmTxt.x = floor((rightTxt.x + rightTxt.width + centerGap).toDouble()).toFloat()
        val ampmY = rightTxt.y + rightTxt.height / 2 - textScale * 4.5f
        ampmTxt.y = kotlin.math.ceil((ampmY - ampmTxt.height).toDouble()).toFloat()
        // The date is centred on the full width, ignoring the am/pm offset, and its bottom sits at
        // the bottom of the block.
        if (showDate) {
            centerX = width / 2
            dateTxt.x = centerX - dateTxt.width / 2
            dateTxt.y = (layoutHeight / 2 + halfHeight).toFloat() - dateTxt.height
        }
        // Only the height is written back, and only when none was set explicitly; the width is
        // kept.
        if (explicitHeight.isNaN()) {
            updateSize(width, h.toFloat(), false)
        }
        applyStyle()
    }

    override fun doInit() {
    }

    /**
     * Listeners are registered on every stage add and paired with the removals in doStageRemoved.
     * After setup, updateTime and updateText bring the colon and text up to date.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val style: StyleSheet = requireStage().touchSystem

        style.changed.add(styleListener)
        blinkTimer.onTick.add(frameListener)
        secondTimer.onTick.add(secondListener)
        moment.onChange.add(momentListener)
        TimeFormat.onChange.add(tickListener)
        // The time-change hook exists only in debug mode, and its removal is guarded by the same
        // flag.
        if (DebugFlags.isDebug) {
            Clock.onTimeChange.add(timeChangeListener)
        }
        if (!stageInitialized) {
            stageInitialized = true
            val screen = style.requireScreen()
            var largeTextStyle: ControlPlacement = screen.largeFontStyle
            if (Device.isLargeScreen()) largeTextStyle = screen.hugeFontStyle
            var ampmTextStyle: ControlPlacement = screen.ampmFontStyle
            if (showDate) {
                largeTextStyle = screen.mediumFontStyle
                ampmTextStyle = largeTextStyle
            }
            leftTxt = TextFieldFactory.create(largeTextStyle)
            addChild(leftTxt)
            columnTxt = TextFieldFactory.create(largeTextStyle)
            addChild(columnTxt)
            columnTxt.text = ":"
            rightTxt = TextFieldFactory.create(largeTextStyle)
            addChild(rightTxt)
            ampmTxt = TextFieldFactory.create(ampmTextStyle)
            addChild(ampmTxt)
            // The date always uses the small font, whatever the other flags.
            dateTxt = TextFieldFactory.create(screen.smallFontStyle)
            addChild(dateTxt)
        } else {
            // On a later add the children already exist, so only their fonts are refreshed.
            updateTextColors()
        }
        updateTime()
        updateText()
    }

    override fun doStageRemoved() {
        requireStage().touchSystem.changed.remove(styleListener)
        // Stopped before their listeners go, so no tick arrives after removal.
        secondTimer.stop()
        blinkTimer.stop()
        blinkTimer.onTick.remove(frameListener)
        secondTimer.onTick.remove(secondListener)
        moment.onChange.remove(momentListener)
        TimeFormat.onChange.remove(tickListener)
        if (DebugFlags.isDebug) {
            Clock.onTimeChange.remove(timeChangeListener)
        }
        super.doStageRemoved()
    }

    // Spins the colon for the last second of a minute
    private val frameListener = object : EventListener<Timer> {
        // One full turn per second of elapsed uptime; for example, 250 ms after the start gives
        // π/2.
        override fun onEvent(value: Timer) {
            val rotation = ((SystemClock.uptimeMillis() - lastBlinkTime) / 1000f * (2 * PI)).toFloat()
            columnTxt.rotation = rotation
        }
    }
    private val secondListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            updateText()
            updateTime()
        }
    }
    /**
     * Posted through threadController, so the text is updated there rather than on the thread that
     * raised the event.
     */
    private val tickListener: (Any?) -> Unit = { threadController.post { updateText() } }

    private val timeChangeListener: (Any?) -> Unit = { threadController.post { updateText() } }

    /**
     * A change of moment refreshes the text and re-syncs the blink with the new time.
     */
    private val momentListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateText()
            updateTime()
        }
    }
    /**
     * Style changes only reapply colour and alpha, without a new layout.
     */
    private val styleListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyStyle()
        }
    }

    /** Whether the label may expand to its full width; set by the HUD in the normal display mode. */
    private var expandable = true

    /**
     * Only marks the layout as stale; the new value is seen on the next layout pass.
     */
    fun setExpandable(value: Boolean) {
        if (expandable == value) return
        expandable = value
        invalidate()
    }
}

/*
 * Draws the time labels, the current-time marker line and the focus highlight for a time bar.
 * Labels come from a pool of children named "txt_N" in labelLayer: each layout pass resets the
 * count, takes labels in order, and then hides any pooled label past the count. Location, date and
 * format events trigger a full redraw, while the ticker only sets invalidPending, which moves the
 * marker line without laying labels out again. onUpdate runs label layout when size or content is
 * invalid, positions the minor line, and then applies the focus colour once a stripe has been set.
 */
package app.timebar

import app.hud.Control
import app.hud.DeviceType
import app.location.LocationDelta
import debug.DebugFlags
import i18n.Localizer
import rs.core.event.EventData
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stripe
import scene.actors.ControlPlacement
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import time.Clock
import time.DateChangeMonitor
import time.TimeTools
import time.Timer

class TimeLineLayer(private val timeBar: TimeBar) : Control() {
    private val labelLayer: DisplayObjectContainer
    private val markerLayer: DisplayObjectContainer
    private var stripe: Stripe? = null
    /**
     * Count of pool labels handed out in the current pass; it is also the suffix of the next
     * "txt_" name obtainLabel will look up.
     */
    private var visibleLabelCount = 0
    private var visibleMarkerCount = 0
    private var minuteTicker: Timer
    private val minorLine: ColorQuad
    private val dayChangeMonitor: DateChangeMonitor
    private var direction = 1 // -1 for right-to-left layout
    private var invalidPending = false

    private val locationListener = object : EventListener<EventData> {
        override fun onEvent(value: EventData) {
            val delta = value.data as LocationDelta
            if (delta.success) {
                redraw()
            }
        }
    }

    private val timeFormatListener: () -> Unit = {
        threadController.post {
            redraw()
        }
    }

    private val tickListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            invalidate2()
        }
    }

    private val dateChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            redraw()
        }
    }

    /**
     * Children are added in this order, so the minor line draws under the labels and the markers;
     * the stripe is later inserted at index 0, below all three.
     */
    init {
        name = "timeLayer"
        minorLine = ColorQuad()
        addChild(minorLine)
        labelLayer = DisplayObjectContainer()
        addChild(labelLayer)
        markerLayer = DisplayObjectContainer()
        addChild(markerLayer)

        timeBar.location.onChange.on(locationListener)
        dayChangeMonitor = DateChangeMonitor(timeBar.timeline)
        dayChangeMonitor.onDateChange.on(dateChangeListener)
        if (DebugFlags.isDebug) {
            // The format listener is registered only in debug builds, and doDispose removes it
            // under the same check.
            TimeTools.instance.onFormatChange.add(timeFormatListener)
        }
        minuteTicker = Timer(60000)
        minuteTicker.onTick.on(tickListener)
        updateTicker()
        // Marks the layer pending so the first onUpdate lays it out.
        invalidate2()
    }

    private val stageChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFocusColor()
        }
    }

    fun getView(): DisplayObjectContainer {
        return labelLayer
    }

    private fun getLabelSpacing(): Float {
        // The base gap is 12 on phones and 100 otherwise, multiplied by stage scale, so at scale 2
        // the gap is 24 or 200.
        val ss = if (timeBar.view.screenLayout == app.hud.DeviceType.PHONE) 12 else 100
        return ss * stageScale
    }

    /**
     * Relies on child index i holding label "txt_i", which holds because obtainLabel appends
     * labels in counter order and labelLayer holds nothing else.
     */
    private fun hideUnusedLabels() {
        val size = labelLayer.children.size
        for (i in visibleLabelCount until size) {
            val label = labelLayer.getChildAt(i)
            if (label.isVisible) {
                label.isVisible = false
            }
        }
        val markerSize = markerLayer.children.size
        for (i in visibleMarkerCount until markerSize) {
            val marker = markerLayer.getChildAt(i)
            if (marker.isVisible) {
                marker.isVisible = false
            }
        }
    }


    private fun hideLabels(ll: List<LabelText>) {
        for (i in ll) {
            i.isVisible = false
        }
    }

    private fun layoutDayLabels() {
        // Uses 5 labels on phones or in portrait and 9 otherwise, spread evenly over 24 hours:
        // with 9 labels the step is 24h / 8 = 3h (10,800,000 ms at i = 1).
        val labelCount = if (timeBar.view.screenLayout == DeviceType.PHONE || requireStage().isPortrait) 5 else 9
        val formatter = TimeTools.getTimeFormat()
        val from = timeBar.timeline.dayStart

        for (i in 0 until labelCount) {
            var time = 3600000L * i * 24 / (labelCount - 1) + from
            var label = formatter.format(time)
            // The last label would fall exactly on the next day, so it is moved back one second;
            // with a 24-hour format its text is forced to "24:00" instead of showing midnight.
            if (i == labelCount - 1) {
                time -= 1000
                if (formatter.is24Hour) {
                    label = "24:00"
                }
            }
            val x = timeBar.timeToX(time)
            val labelText = obtainLabel()
            labelText.setText(label)
            // Centres the label on x; in right-to-left layouts direction is -1, so the shift
            // flips.
            labelText.x = timeBar.toLocalX(x - direction * labelText.width / 2)
            labelText.y = 0f
        }
    }

    private fun layoutLabels() {
        val timeline = timeBar.timeline
        val isToday = timeBar.isToday2
        visibleLabelCount = 0
        visibleMarkerCount = 0
        if (isToday) {
            layoutHourLabels()
            layoutDayLabel()

        } else {
            layoutDayLabels()
        }
        hideUnusedLabels()
    }

    /**
     * Places labels from fromHour downward in steps of step hours, such as 22, 19, 16 and so on.
     * borderRight shrinks to each placed label's left edge, so labels never overlap, and the loop
     * stops at the first label that would cross the cursor on the left.
     */
    private fun layoutLabelsReverse(fromHour: Int, step: Int): List<LabelText> {
        val stage = requireStage()
        val scale = stage.controlManager.scale
        val formatter = TimeTools.getTimeFormat()
        val dateStart = timeBar.timeline.localTime
        val nextDateStart = Clock.startOfDay(dateStart)
        val textPadding = 4f
        val borderLeft = timeBar.timeToX(dateStart) + (timeBar.cursor.width - 2* textPadding * scale) / 2f
        var borderRight = timeBar.timeToX(nextDateStart + 86400000L)
        val labels = ArrayList<LabelText>()
        var h = fromHour
        while (h > 0) {
            val time = nextDateStart + 3600000L * h
            val label = obtainLabel()
            label.alpha = 1f
            label.setText(formatter.format(time))
            val labelX = timeBar.timeToX(time)
            val isLeftOverBorder = labelX - label.width / 2 < borderLeft
            val isRightOverBorder = labelX + label.width / 2 > borderRight
            label.isVisible = !isRightOverBorder && !isLeftOverBorder
            // A label over the left border breaks the loop still holding its pool slot, but it is
            // already hidden, so hideUnusedLabels does not need to touch it.
            if (isLeftOverBorder) {
                break
            }

            if (isRightOverBorder) {
                // A label over the right border gives back its slot, and the next try is only one
                // hour earlier rather than a whole step.
                h -= 1
                hideLastLabel()
                continue
            }
            // the next label to the left must end before this one starts
            borderRight = labelX - label.width / 2f
            label.x = timeBar.toLocalX(labelX - direction * label.width / 2f)
            label.y = 0f
            if (label.isVisible) {
                labels.add(label)
            }
            h -= step
        }
        return labels
    }

    /**
     * The first label is the next multiple of fromHour after the current hour: at 13:xx with step
     * 5, h starts at 10 and the labels tried are 15, 20 and 25. A label shows only if it clears
     * the cursor on the left and ends at least one label spacing before the end of the day on the
     * right; rejected labels give their slot back.
     */
    private fun layoutLabelsStep(fromHour: Int): List<LabelText> {
        val stage = requireStage()
        val scale = stage.controlManager.scale
        val formatter = TimeTools.getTimeFormat()
        val dateStart = timeBar.timeline.localTime
        val nextDateStart = Clock.startOfDay(dateStart)
        val stripExtraSize = 40 * scale
        val s = stripe
        if (s != null) {
            s.x = timeBar.sideMargin - stripExtraSize
            s.y = 0f
            s.setSize(width - timeBar.sideMargin * 2 + stripExtraSize * 2, height - 0.5f * scale)
        }
        // The left border is half the cursor width minus 4 * scale padding on each side.
        val borderLeft = timeBar.timeToX(dateStart) + (timeBar.cursor.width - 8*scale) / 2f
        val borderRight = timeBar.timeToX(nextDateStart + 86400000L)
        val labels = ArrayList<LabelText>()
        var h = Clock.getHour(dateStart) / fromHour * fromHour
        while (h < 25) {
            h += fromHour
            val time = nextDateStart + 3600000L * h
            val label = obtainLabel()
            label.setText(formatter.format(time))
            label.alpha = 1f
            val labelX = timeBar.timeToX(time)
            label.x = timeBar.toLocalX(labelX - direction * label.width / 2)
            label.y = height / 2 - label.height / 2

            label.isVisible =
                (labelX + label.width / 2 + getLabelSpacing() < borderRight) && (labelX - label.width / 2 > borderLeft)
            if (!label.isVisible) {
                hideLastLabel()
            } else {
                labels.add(label)
            }
        }
        return labels
    }

    private fun layoutHourLabels() {

        val stage = requireStage()
        val scale = stage.controlManager.scale

        val stripExtraSize = 40f * scale
        val s = stripe
        if (s != null) {
            val xx = timeBar.sideMargin - stripExtraSize
            val yy = 0f
            val width = width - timeBar.sideMargin * 2 + stripExtraSize * 2
            val height = height - scale * 0.5f
            s.x = xx
            s.y = yy
            s.setSize(width, height)
        }
        // Tries a 5-hour step first; fewer than 4 fitting labels falls back to a 3-hour step, and
        // 0 or 1 fitting labels falls back to the reverse layout from hour 22. Hidden labels keep
        // their pool slots, so each retry takes fresh ones.
        var l5 = layoutLabelsStep(5)
        if (l5.size < 4) {
            hideLabels(l5)
            l5 = layoutLabelsStep(3)
        }
        if (l5.size <= 1) {
            hideLabels(l5)
            layoutLabelsReverse(22, 3)
        }
    }

    /**
     * Labels the next day only when that day's start is in view, that is, when the current hour is
     * at least 24 minus minimalHoursToFillScreen2.
     */
    private fun layoutDayLabel() {
        val stage = requireStage()
        val scale = stage.controlManager.scale
        val formatter = TimeTools.getTimeFormat()
        val dateStart = timeBar.timeline.localTime
        val hour = Clock.getHourFloat(dateStart)
        val nextDateStart = Clock.startOfDay(dateStart)
        val stepWidth = 30f * scale
        if (hour < 24 - timeBar.minimalHoursToFillScreen2) return

        val x = timeBar.timeToX(nextDateStart + 1000L * 3600 * 24)
        val paddingStart = x + scale * 2
        var dayText: LabelText
        dayText = obtainLabel()
        dayText.setText(formatter.format(nextDateStart + 1000L * 3600 * 24))
        dayText.x = timeBar.toLocalX(paddingStart)
        // In right-to-left layouts the label is moved to end at the day boundary instead of
        // starting there.
        if (timeBar.isRtl) {
            dayText.x -= dayText.width
        }
        // An hour label is placed only if its left edge, taken as half of stepWidth, passes this
        // limit. At scale 1 off a phone the limit starts 130 past the padded start, and after each
        // placed label it moves to labelX + 130.
        var labelXLimit = paddingStart + stepWidth + getLabelSpacing()
        for (i in 0..23) {
            val time = nextDateStart + i * 1000L * 3600 + 1000L * 3600 * 24
            val labelX = timeBar.timeToX(time)
            if (labelX > width) {
                break
            }
            if (labelX - stepWidth / 2 > labelXLimit) {
                dayText = obtainLabel()
                dayText.setText(formatter.format(time))
                dayText.x = timeBar.toLocalX(labelX - direction * dayText.width / 2f)
                dayText.y = 0f
                labelXLimit = labelX + stepWidth + getLabelSpacing()
            }
        }
    }

    /**
     * Returns the most recently obtained label to the pool and hides it; it must only follow an
     * obtainLabel call in the same pass.
     */
    private fun hideLastLabel() {
        visibleLabelCount--
        (labelLayer.getChildByNameOrNull("txt_$visibleLabelCount") as LabelText).isVisible =
            false
    }

    /**
     * Reuses the pooled label with the current index, or creates it with fontStyle, which must
     * already be assigned. Each label is reset to alpha 0.8 and made visible.
     */
    private fun obtainLabel(): LabelText {
        var text = labelLayer.getChildByNameOrNull("txt_$visibleLabelCount") as LabelText?
        if (text == null) {
            text = TextFieldFactory.create(fontStyle)
            text.name = "txt_" + visibleLabelCount
            labelLayer.addChild(text)
        }
        text.alpha = 0.8F
        text.isVisible = true
        visibleLabelCount++
        return text
    }

    /**
     * Sets invalidPending so the next onUpdate repositions the minor line even when size and
     * content are still valid.
     */
    fun invalidate2() {
        invalidPending = true
        invalidate()
    }

    override fun onUpdate() {
        // Direction is read again on every update, so a locale change takes effect at the next
        // layout.
        direction = if (Localizer.isRtl) -1 else 1
        if (sizeInvalid || contentInvalid) {
            layoutLabels()
        }
        if (sizeInvalid || contentInvalid || invalidPending) {
            layoutMinorLine()
        }
        if (stripe == null) return
        updateFocusColor()
    }

    /**
     * The stripe can be set only once; a second call logs a severe message and is ignored.
     */
    fun setStripe(s: Stripe) {
        if (stripe != null) {
            severe("stripe already set")
            return
        }
        addChildAt(s, 0)
        stripe = s
        redraw()
    }

    /**
     * Undoes every subscription made in init and stops the ticker.
     */
    override fun doDispose() {
        timeBar.location.onChange.off(locationListener)
        dayChangeMonitor.onDateChange.off(dateChangeListener)
        dayChangeMonitor.dispose()
        if (DebugFlags.isDebug) {
            TimeTools.instance.onFormatChange.remove(timeFormatListener)
        }
        minuteTicker.onTick.off(tickListener)
        minuteTicker.stop()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val bg = requireStage().controlManager
        bg.changed.on(stageChangeListener)
        bg.focusManager.focusVisibleChanged.add(::onFocusVisibleChange)
    }

    override fun doStageRemoved() {
        val bg = requireStage().controlManager
        bg.changed.off(stageChangeListener)

        bg.focusManager.focusVisibleChanged.remove(::onFocusVisibleChange)
        super.doStageRemoved()
    }

    /**
     * Requires a stripe, since checkNotNull throws otherwise. With no focus, or focus not visible,
     * the stripe is made fully transparent rather than being removed.
     */
    private fun updateFocusColor() {
        val stage = requireStage()
        val bg = stage.controlManager
        val color: Int
        val alphaX: Float
        if (timeBar.isFocused && bg.focusManager.isFocusVisible) {
            color = bg.getIntProperty("focusColor")
            alphaX = 1f
        } else {
            color = 0xffffff
            alphaX = 0f
        }
        val s = checkNotNull(stripe)
        s.color = color
        s.alpha = alphaX
    }

    private fun onFocusVisibleChange() {
        updateFocusColor()
    }

    val stageScale: Float
        get() {
            val g = requireStage()
            return g.controlManager.scale
        }

    /**
     * The marker shows only on today's timeline, and then only when the timeline is not live or
     * world display is off. validate() runs first so that localTime is current before it is
     * converted to x.
     */
    private fun layoutMinorLine() {
        val timeline = timeBar.timeline
        timeline.validate()
        val dateStart = timeBar.timeline.localTime
        val enabled = this.timeBar.isToday2 && (!timeline.isLive || !timeBar.isWorldEnabled)
        minorLine.isVisible = enabled
        if (!enabled) return
        val bg = requireStage().controlManager
        val color = bg.getIntProperty("minorColor")
        val alpha = bg.getFloatProperty("alpha")

        minorLine.color = color
        minorLine.alpha = alpha

        val x = timeBar.timeToX(dateStart)
        minorLine.x = timeBar.toLocalX(x - direction * minorLine.width / 2)
        minorLine.y = 0f
        minorLine.width = 6 * stageScale
        // The height also needs the stripe, and it stays one scaled pixel short of the stripe's
        // height.
        minorLine.height = checkNotNull(stripe).height -1* stageScale
    }

    /**
     * In this class this runs only from init, so the ticker's state follows whether the timeline
     * was live at construction.
     */
    private fun updateTicker() {
        val timeline = timeBar.timeline
        if (timeline.isLive) {
            minuteTicker.start()
        } else {
            minuteTicker.stop()
        }
    }

    companion object
    ; // ends the companion's declaration: without it the next word is read as the companion's name

    /**
     * Must be assigned before the first label is created; otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fontStyle: ControlPlacement

}

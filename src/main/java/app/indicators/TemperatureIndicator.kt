/*
 * Shows the current temperature as a text label, with a triangular expand mark at its left edge,
 * inside a skinned container. doInit creates both children. doStageAdded then subscribes to
 * touch-system changes for colors, and to moment-model, unit-setting and resize events for
 * relayout, before laying out once. updateLayout2 sizes the box and its padded hit area, refreshes
 * the text and style, and invalidates. onUpdate later positions the children and fits the skin to
 * that size. doStageRemoved drops the same four subscriptions.
 */
package app.indicators

import app.hud.DeviceType
import app.screen.BaseScreen
import device.Device
import geometry.Rect2
import rs.core.event.BooleanSignal
import rs.core.event.EventListener
import rs.core.event.DataEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.SkinnedContainer
import scene.actors.ControlPlacement
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import units.UnitSystems as UnitSettings
import time.Timer
import weather.WeatherFormatter
import weather2.WeatherStage
import moment.MomentDelta
import moment.MomentModel
import kotlin.math.abs
import kotlin.math.floor

class TemperatureIndicator(private val view: BaseScreen, private val momentModel: MomentModel) : SkinnedContainer(null) {
    private val expandMarkDimFactor = 1f
    /**
     * Whether the expand mark is shown
     */
    var expanded = false
        set(value) {
            // The early return on an unchanged value avoids a redundant skin update and
            // changeEvent dispatch.
            if (field == value) {
                return
            }
            field = value
            // expandMark is created in doInit, so before init only the flag is stored;
            // updateLayout2 applies it later.
            if (isInitialized()) {
                expandMark.isVisible = value
            }
            scheduleSkinUpdate()
            this.changeEvent.dispatch(null)
        }

    private var dimmed = false

    /** The touch area's size: the visible size plus padding. */
    private var paddedWidth = 0f
    private var paddedHeight = 0f
    private var useMirror = false

    private var tempMoment: Timer? = null
    private val updateIntervalMs = 1500

    @JvmField
    public var changeEvent = BooleanSignal()

    init {
        this.name = "TemperatureIndicator"
    }

    private val momentModelListener = object : EventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val momentDelta = value.data as MomentDelta
            // Only full deltas or weather changes trigger relayout, since the text comes from
            // momentModel.weather.
            if (momentDelta.all || momentDelta.weatherChanged) {
                updateLayout2()
            }
        }
    }

    private val threadListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val threadController = this@TemperatureIndicator.threadController
            // The relayout is posted through threadController instead of being run inside the
            // unit-change dispatch, and it reformats the temperature text.
            threadController.post(fun() {
                updateLayout2()
            })
        }
    }

    private val layoutListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLayout2()
        }
    }

    private val skyListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColors()
        }
    }

    private val temperatureListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            if (dimmed && isInitialized()) {
                val moment = checkNotNull(this@TemperatureIndicator.tempMoment)
                val rem = (time.Clock.now() % updateIntervalMs).toFloat() / updateIntervalMs
                var alpha = abs(rem - 0.5f) * 2 * expandMarkDimFactor
                if (!isWorldEnabled) {
                    alpha *= 0.5f
                }
                this@TemperatureIndicator.expandMark.alpha = alpha
            }
        }
    }

    /**
     * placement of the temperature LabelText
     */
    private fun getTextPlacement(): ControlPlacement {
        val controlManager = requireStage().touchSystem
        // Phones in landscape get the large style; phone portrait and all other layouts get the
        // huge one.
        if (this.view.screenLayout == DeviceType.PHONE && !requireStage().isPortrait()) {
            return controlManager.requireScreen().largeFontStyle
        }
        else {
            return controlManager.requireScreen().hugeFontStyle
        }
    }

    private fun updateLayout2() {
        val controlManager = requireStage().touchSystem
        val scale = controlManager.scale
        // The base size is 140 by 54, multiplied by the touch-system scale and then by the layout
        // factor below.
        val vinW = 140 * scale
        val vinH = 54 * scale

        var expandMarkScaleFactor = if (view.screenLayout == DeviceType.PHONE) {
            if (requireStage().isPortrait()) {
                1f
            } else {
                0.8f
            }
        } else {
            1.4f
        }

        val w = vinW * expandMarkScaleFactor
        val h = vinH * expandMarkScaleFactor
        setSize(w, h)

        // e.g. scale 2, phone portrait: box 280 by 108, padding 80, so hitRect is (-40, -40, 360,
        // 188), extending the touch area 40 past each edge.
        var padding = 40 * scale
        paddedHeight = h + padding
        paddedWidth = w + padding
        hitRect = Rect2((w - paddedWidth) / 2f, (h - paddedHeight) / 2f, paddedWidth, paddedHeight)

        // The style is reapplied on each layout because a rotation switches phones between the
        // large and huge styles.
        this.txt.style = this.getTextPlacement()
        val temperature = WeatherFormatter.formatTemperature(this.momentModel.weather.temperature, false)
        this.txt.text = temperature
        updateColors()
        expandMark.isVisible = expanded
        invalidate();
    }

    private fun updateColors() {
        val controlManager = requireStage().touchSystem
        val color = controlManager.getIntProperty("color")
        var alpha = controlManager.getFloatProperty("alpha")

        // Halved while the world is disabled, e.g. 0.8 becomes 0.4.
        if (!isWorldEnabled) {
            alpha *= 0.5f
        }

        this.txt.multColor = color
        this.txt.alpha = alpha
        this.expandMark.color = color

        if (!dimmed) {
            // set full alpha
            // for dimmed = true alpha will be updated on timer
            this.expandMark.alpha = alpha
        }
    }


    override fun onUpdate() {
        // The pending skin is applied first, so the skin resized at the end of this method is the
        // current one.
        if (isSkinUpdatePending()) {
            updateSkin()
        }

        // Floored to whole pixels; width 280 and text width 101 give x = floor(89.5) = 89.
        this.txt.x = floor(width / 2f - this.txt.width / 2f)
        this.txt.y = floor(height / 2f - this.txt.height / 2f)

        val controlManager = requireStage().touchSystem
        val scale = controlManager.scale
        // The mark sits 4 scaled units from the left edge and is centered vertically by its
        // measured height.
        expandMark.x = floor(4 * scale).toFloat()
        expandMark.y = floor(height / 2f - DisplayUtil.getHeightOf(this.expandMark) / 2).toFloat()

        // fit skin to the layout size
        DisplayUtil.setSize(this.getSkin(), width, height)

        updateColors()
    }

    override val styleName: String
        get() {
            return elementName
        }

    override fun doDispose() {
        super.doDispose()
        this.tempMoment?.stop()
        this.tempMoment = null
    }

    override fun doInit() {
        // updateLayout2, updateColors and onUpdate read txt and expandMark, so this must run
        // before the indicator reaches the stage.
        val txt = TextFieldFactory.create(getTextPlacement())
        this.addChild(txt)
        this.txt = txt

        val landscapeStage = WeatherStage.instance
        val expandMark = landscapeStage.uiAtlas.getRequiredImage("left-expand-triangle");
        expandMark.color = 0xffffff;
        expandMark.isVisible = false
        if (Device.isLargeScreen()) {
            expandMark.scale = 1.5f;
        }
        this.addChild(expandMark)
        this.expandMark = expandMark
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Each subscription here has a matching removal in doStageRemoved, and the two lists must
        // stay in step.
        requireStage().touchSystem.changed.add(skyListener)
        this.momentModel.eventDispatcher.add(momentModelListener)
        UnitSettings.onChange.add(threadListener)
        requireStage().resizeEvents.add(layoutListener)
        updateLayout2()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().touchSystem.changed.remove(skyListener)
        this.momentModel.eventDispatcher.remove(momentModelListener)
        UnitSettings.onChange.remove(threadListener)
        requireStage().resizeEvents.remove(layoutListener)
    }

    override fun chooseSkin(): DisplayObject? {
        val m = getDefaultSkin()
        return if (useMirror) this.mirrorContainer else m
    }

    lateinit var txt: LabelText
        private set

    private lateinit var expandMark: DisplayObject

    private var mirrorContainer: DisplayObjectContainer? = null

    private var elementName = "TemperatureIndicator"

    companion object {
    }

}

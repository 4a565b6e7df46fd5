/*
 * Runs a tutorial that points a rotated finger image at the temperature indicator and shows a
 * centered hint label. Meanwhile a 16 ms timer pulses the inspector folder's alpha. start()
 * subscribes to weather, indicator, inspector view, screen size, stage resize and HUD visibility
 * signals. Layout signals reposition the overlays, while the other signals recompute whether they
 * should be shown. The first inspector view change completes the tutorial: it posts enabling of
 * the inspector, removes every listener and both overlays, then dispatches the finish signal. All
 * lateinit fields are assigned in start() and createFinger(), so start() must run first.
 */
package tutorial

import analytics.Analytics
import logging.Log
import app.preload.AppWindow
import time.Timer
import geometry.Point2
import app.hud.RsButton
import app.hud.HighlightWidget
import app.indicators.TemperatureIndicator
import i18n.Localizer
import app.momentview.InspectorFolder
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.lib.mp.pixi.DisplayObjectContainer
import app.thread.Clock
import yo.core.options.GeneralOptions
import kotlin.math.PI

/**
 * Controls tutorial of indicator and inspector
 */
class TutorialInspectorTouchController(private val window: AppWindow) {

    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var indicator: TemperatureIndicator
    private lateinit var descriptionLabel: RsButton
    private lateinit var fingerImage: DisplayObjectContainer

    private lateinit var timer: Timer

    /**
     * A repeated start() call is only logged; setup still runs again.
     */
    private var started: Boolean = false
    /**
     * Dispatched with no payload once cleanup has finished; getOnFinish() returns this same
     * signal.
     */
    val events = EventSignal()
    /**
     * Holds the theme uiScale that createFinger() multiplies into the finger's scale.
     */
    private var fingerScale: Float = 0f

    fun start() {
        if (started) {
            Log.error(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        }
        started = true

        Analytics.logEvent("tut_inspector_touch_start", null)

        val screen = window.glView.screen
        indicator = screen.inspectorFolderController.getMiniView()
        window.modelHolder.mainMomentModel.weather.onChange.add(weatherListener)
        this.inspectorFolder = screen.inspectorFolderController

        inspectorFolder.onViewChange.add(viewChangeListener)

        // A 16 ms period gives about 62.5 alpha updates per second.
        timer = Timer(16L)
        timer.onTick.add(timerListener)
        timer.start()

        // This runs after indicator and timer are assigned, because positionFinger() and
        // updateVisibility() read both.
        createFinger()
    }

    private fun onInspectorTouchDone() {
        Analytics.logEvent("tut_inspector_touch_done", null)
        // Posting defers the option change until after the current view-change dispatch returns.
        Clock.mainThread.post(this::enableInspector)
        detachListeners()
    }

    private fun enableInspector() {
        GeneralOptions.setInspectorEnabled(true)
    }

    /**
     * No updates because of screen state changes should be made after this call.
     */
    private fun detachListeners() {
        timer.stop()
        timer.onTick.remove(timerListener)
        // The timer may stop mid-pulse, so opacity is restored to fully opaque.
        inspectorFolder.alpha = 1f

        val weatherManager = window.modelHolder.mainMomentModel.weather
        inspectorFolder.onViewChange.remove(viewChangeListener)
        weatherManager.onChange.remove(weatherListener)
        val glView = window.glView
        val screen = glView.screen
        val view = glView.stage2
        screen.sizeSignal.remove(timeBarListener)
        indicator.sizeSignal.remove(sizeSignalListener)
        indicator.changeEvent.remove(changeListener)
        view.resizeEvents.remove(mapSignalListener)
        glView.screen.hud.onVisibleChange.remove(scaleListener)

        // The parent checks skip overlays that are no longer attached.
        if (fingerImage.parent != null) {
            view.removeChild(fingerImage)
        }
        if (descriptionLabel.parent != null) {
            descriptionLabel.requireParent().removeChild(descriptionLabel)
        }
        events.dispatch()
    }

    private fun positionFinger() {
        // Layout is skipped while hidden; updateVisibility() repositions the overlays when they
        // are shown again.
        if (!fingerImage.isVisible) return
        if (indicator.parent == null) return

        val glView = window.glView
        val view = glView.stage2
        val MomentView = glView.screen
        val scale = view.touchSystem.scale

        indicator.validate()

        var x: Float
        // In RTL the tip anchors at the indicator's right edge, otherwise at its left. It sits 2
        // scaled units below the indicator. Example: x=10, width=80, y=0, height=40, scale=2 gives
        // (90, 44) in RTL and (10, 44) otherwise.
        if (Localizer.isRtl) {
            x = indicator.x + indicator.width
        } else {
            x = indicator.x
        }
        var y = indicator.y + indicator.height + 2 * scale

        val point = Point2(x, y)
        // The point is converted from the indicator's parent space to global space and then into
        // the finger's parent space, because the two live in different containers.
        indicator.requireParent().localToGlobal(point, point)
        fingerImage.requireParent().globalToLocal(point, point)

        fingerImage.x = point.values[0]
        fingerImage.y = point.values[1]

        // The finger is rotated by plus or minus 45 degrees, mirrored for RTL so it tilts toward
        // the anchor edge.
        if (Localizer.isRtl) {
            fingerImage.rotation = (-PI / 4).toFloat()
        } else {
            fingerImage.rotation = (PI / 4).toFloat()
        }

        descriptionLabel!!.validate()
        // The label width is capped at min(view width − 10·scale, 300·scale). For scale 2, an
        // 800-wide view gives 600 and a 500-wide view gives 480. The label is then re-measured.
        checkNotNull(descriptionLabel!!.label).maxWidth = Math.min(view.width - 10 * scale, 300f * scale)
        descriptionLabel!!.invalidate()
        descriptionLabel!!.validate()
        val descriptionLabelMarginTop = 25 * scale
        val screenWidth = view.width
        // The label is centered horizontally: a 600-wide label in an 800-wide view gets x=100. y
        // is the header height plus 25·scale plus 50·scale, so header 100 at scale 2 gives 250.
        val labelX = (screenWidth / 2 - descriptionLabel!!.width / 2).toInt()
        val labelY = (MomentView.header.height + descriptionLabelMarginTop).toInt() + (50 * scale).toInt()
        descriptionLabel!!.x = labelX.toFloat()
        descriptionLabel!!.y = labelY.toFloat()
    }

    private fun createFinger() {
        val glView = window.glView
        val MomentView = glView.screen
        val view = glView.stage2
        val skin = view.touchSystem
        val scale = skin.scale
        val fingerImageScaleX = skin.theme.uiScale
        fingerScale = fingerImageScaleX

        fingerImage = checkNotNull(window.stage).getRequiredImage("finger")
        // Rotation and placement are relative to the pivot (72, 0) in image coordinates.
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 0f
        // The final scale is touch scale times theme uiScale, for example 2 × 1.5 = 3.
        fingerImage.scaleX = scale * fingerImageScaleX
        fingerImage.scaleY = scale * fingerImageScaleX

        view.addChild(fingerImage)

        descriptionLabel = RsButton()
        descriptionLabel.alphaKey = "alpha"
        descriptionLabel.colorKey = "color"
        // The hint label does not react to input.
        descriptionLabel.isInteractive = false

        descriptionLabel.fontStyle = skin.requireScreen().mediumFontStyle
        descriptionLabel.defaultSkin = HighlightWidget()
        MomentView.addChild(descriptionLabel)

        val labelText: String
        labelText = Localizer.translate("Tap the temperature to reveal weather information")
        descriptionLabel.text = labelText

        view.resizeEvents.add(mapSignalListener)
        positionFinger()

        MomentView.sizeSignal.add(timeBarListener)
        indicator.sizeSignal.add(sizeSignalListener)
        indicator.changeEvent.add(changeListener)
        glView.screen.hud.onVisibleChange.add(scaleListener)

        updateVisibility()
    }

    private fun updateVisibility() {
        val weatherManager = window.modelHolder.mainMomentModel.weather
        val glView = window.glView
        val MomentView = glView.screen
        val view = glView.screen
        val skin = view.getOverlay()
        val inspectorFolder = MomentView.inspectorFolderController
        // Overlays are shown only when the indicator is visible, the inspector is not in full
        // view, weather is ready and the screen has no overlay.
        val isVisible = indicator.isVisible
                && !inspectorFolder.isFullViewActive()
                && window.modelHolder.mainMomentModel.isWeatherReady()
                && skin == null

        // Work happens only on an actual change, so repeated events do not restart the timer.
        if (fingerImage.isVisible != isVisible) {
            fingerImage.isVisible = isVisible
            descriptionLabel!!.isVisible = isVisible
            positionFinger()

            // The pulse runs only while the hint is shown, and hiding it resets the inspector to
            // fully opaque.
            if (isVisible) timer.start() else timer.stop()
            if (!isVisible) {
                this.inspectorFolder.alpha = 1f
            }
        }
    }

    private val weatherListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateVisibility()
        }
    }

    private val timeBarListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            positionFinger()
        }
    }

    private val sizeSignalListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            positionFinger()
        }
    }

    private val changeListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateVisibility()
        }
    }

    /**
     * Any inspector view change is treated as the user having tapped the temperature.
     */
    private val viewChangeListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            onInspectorTouchDone()
        }
    }

    private val mapSignalListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            positionFinger()
        }
    }

    private val scaleListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateVisibility()
        }
    }

    private val timerListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // The tick payload is cast to Timer, and onTick reads only the current time.
            onTick(e as Timer)
        }

        private fun onTick(e: Timer) {
            val time = time.Clock.now()
            // v is the fraction of the current second. The formula gives alpha 1.0 at the second's
            // edges and 0.2 at its middle. For example, 250 ms gives |0.25−0.5|·1.6+0.2 = 0.6.
            var v: Float = (time % 1000L).toFloat() / 1000
            v = Math.abs(v - 0.5f) * 0.8f * 2 + 0.2f
            inspectorFolder.alpha = v
        }
    }

    fun getOnFinish(): EventSignal {
        return events
    }
}

/*
 * Debug slider that sets the visibility of the debug weather model between 50 and 10000, where the
 * top value means unlimited. doStageAdded sets the range, starts from the current landscape
 * weather's visibility, attaches a distance formatter and label, and follows the options to show
 * or hide itself. Each slider move rewrites the debug weather's current state and applies it.
 */
package app.indicators

import app.screen2.LandscapeHudView
import i18n.Localizer
import rs.core.event.EventListener
import util.DimensionUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class VisibilitySlider(private val screen: LandscapeHudView) : Slider() {
    init {
        name = "visibilitySlider"
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        // The height is 10 units scaled by the touch system's scale; for example, a scale of 3
        // gives 30.
        val titleHeight = 10 * stage.touchSystem.scale
        height = titleHeight
        minValue = 50f
        maxValue = 10000f
        value = screen.getLandscape().context.weather.current.visibility
        onChange.add(sliderListener)
        setFormatter(VisibilitySliderFormatter())
        setLabel(Localizer.translate("Visibility") + " ")
        YoModel.options.onChange.add(visibilityListener)
        isVisible = DebugOptions.isVisibilityVisible
    }

    override fun doStageRemoved() {
        YoModel.options.onChange.remove(visibilityListener)
        super.doStageRemoved()
    }

    /**
     * Showing the slider resets the debug weather's current state and reapplies it, so any earlier
     * slider setting is discarded; hiding it leaves the weather as it is.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            super.isVisible = value
            if (!value) return

            val weather = YoModel.debugWeather
            weather.current.reset()
            weather.invalidate()
            weather.apply()
        }

    private val visibilityListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val threadController = threadController
            // The change is posted through threadController before visibility is applied, so it
            // runs there.
            threadController.post {
                isVisible = DebugOptions.isVisibilityVisible
            }
        }
    }

    private val sliderListener = object : EventListener<Slider> {
        override fun onEvent(slider: Slider) {
            val value = this@VisibilitySlider.value
            val weather = YoModel.debugWeather
            // A reset comes first, so only the visibility from this slider stays set in the debug
            // weather.
            weather.current.reset()
            // The maximum slider position means unlimited visibility
            if (value == 10000f) {
                weather.current.setUnlimitedVisibility(true)
            } else {
                weather.current.visibility.setValue(value)
            }
            weather.current.update()
            weather.invalidate()
            weather.apply()
        }
    }

    class VisibilitySliderFormatter : Slider.Formatter() {
        /**
         * Renders the raw slider value as a formatted distance.
         */
        override fun format(value: Float): String = "" + DimensionUtils.formatDistance(value)
    }
}

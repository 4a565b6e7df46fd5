/*
 * Fills a WindCompassLayer from the model's current wind. refresh picks one of four states: no
 * data, calm, variable direction, or a fixed direction with speed. Only the fixed-direction state
 * shows the arrow. Speed and gust are formatted in the current wind speed unit and joined as a
 * range when they differ. Text color and alpha are reapplied from the context after each refresh
 * and each settings change.
 */
package app.weather.info

import i18n.Localizer
import logging.Log
import rs.lib.mp.pixi.DisplayObject
import app.thread.Clock
import units.UnitLabels
import units.UnitManager
import weather.WeatherFormatter
import weatherdata.Wind
import kotlin.math.abs

class WindWidget: InfoWidget() {
    /**
     * Built lazily from the widget's context on first access.
     */
    private val content: Lazy<WindCompassLayer> = lazy { createCompass(this) }
    private fun getWindContent() = content.value

    private fun logWindError(wind: Wind) {
        // A NaN speed is not thrown. It is logged as an exception, with the wind's string form
        // attached as a parameter.
        val exception = IllegalStateException("windSpeed is NaN")
        Log.setParam("wind", wind.toString())
        Log.logException(exception)
    }

    private fun updateColors() {
        val color = context.getTextColor()
        val alpha = context.getTextAlpha()
        // The arrow image is always tinted white; only its alpha follows the context, unlike the
        // labels.
        getWindContent().arrow.getImage().setColor(0xffffff)
        getWindContent().arrow.getImage().setAlpha(alpha)

        getWindContent().speedIcon.setMultColor(color)
        getWindContent().speedIcon.setAlpha(alpha)
        getWindContent().directionIcon.setMultColor(color)
        getWindContent().directionIcon.setAlpha(alpha)
        getWindContent().gustIcon.setMultColor(color)
        getWindContent().gustIcon.setAlpha(alpha)
    }

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    override fun getView(): DisplayObject {
        return getWindContent()
    }

    override fun onSettingsChanged() {
        this.updateColors()
    }

    override fun refresh() {
        val model = context.model.weather
        val nowview = model.wind
        val windSpeed = nowview.speed.getValue()
        var canvasChanged = false
        // On a wind error or unavailable weather, all labels are hidden. canvasChanged stays
        // false, so the arrow is hidden too.
        if (nowview.error != null || !model.isAvailable) {
            getWindContent().speedIcon.setVisible(false)
            getWindContent().directionIcon.setVisible(false)
            getWindContent().gustIcon.setVisible(false)
        } else {
            getWindContent().directionIcon.setVisible(true)
            // Calm shows only the direction label, with the translated "Calm".
            if (nowview.speed.isCalm) {
                getWindContent().speedIcon.setVisible(false)
                getWindContent().gustIcon.setVisible(false)
                getWindContent().directionIcon.setText(Localizer.translate("Calm"))
            } else {
                var tx = ""
                if (!windSpeed.isNaN()) {
                    // The absolute value is formatted, so a negative speed displays as positive.
                    tx = UnitManager.formatValue("wind_speed", abs(windSpeed), false)
                } else {
                    // A NaN speed leaves tx empty and posts the log call to the main thread; the
                    // display still updates.
                    Clock.getMainThread().post { logWindError(nowview) }
                }
                val gust = nowview.gust.getValue()
                if (!gust.isNaN()) {
                    // The gust is appended only if it differs from the speed by more than 0.01 and
                    // also formats to different text. If speed 5 and gust 8 format as "5" and "8",
                    // tx becomes "5-8". A NaN speed makes this comparison false, so no gust is
                    // appended.
                    if (abs(abs(windSpeed) - abs(gust)) > 0.01) {
                        val gustTx = UnitManager.formatValue("wind_speed", abs(gust), false)
                        if (gustTx != tx) {
                            tx = "$tx-$gustTx"
                        }
                    }
                }
                // The force-unwrap throws if the unit system has no wind_speed unit.
                val windSpeedUnit = UnitManager.getUnitSystem().getUnit("wind_speed")
                val arrow = nowview.direction
                // For a variable direction the speed label is hidden. The speed text and unit move
                // into the gust label, and the direction label reads "Variable".
                if (arrow.isVariable) {
                    getWindContent().speedIcon.setVisible(false)
                    getWindContent().gustIcon.setText("$tx ${UnitLabels.getLabel(windSpeedUnit!!)}")
                    getWindContent().gustIcon.setVisible(true)
                    getWindContent().directionIcon.setText(Localizer.translate("Variable"))
                } else {
                    val direction = arrow.getValue()
                    // Degrees are converted to radians; for example, 90 gives about 1.571.
                    getWindContent().arrow.setAngle((direction * Math.PI / 180).toFloat())
                    // For a fixed direction, the gust label holds only the unit label, and the
                    // speed text goes in the speed label.
                    getWindContent().gustIcon.setText(UnitLabels.getLabel(windSpeedUnit!!))
                    getWindContent().gustIcon.setVisible(true)
                    getWindContent().directionIcon.setText(WeatherFormatter.formatDirection(direction, true, false))
                    getWindContent().speedIcon.setText(tx)
                    getWindContent().speedIcon.setVisible(true)
                    canvasChanged = true
                }
            }
        }

        // The arrow is visible only after the fixed-direction branch set canvasChanged.
        getWindContent().arrow.setVisible(canvasChanged)

        this.updateColors()
        getWindContent().invalidate()
    }

    companion object {
        private fun createCompass(widget: WindWidget) = WindCompassLayer(widget.context)
    }
}

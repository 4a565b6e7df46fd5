/*
 * Shows a translated "Moon Phase" caption with a percentage, next to an arrow at a fixed angle, in
 * one horizontal row. The label, arrow and row are all lazy, and the row's factory reads the other
 * two, so the first getView or refresh builds all three. Text color and alpha come from the
 * context and are reapplied on every refresh and settings change.
 */
package app.weather.info

import app.indicators.ArrowImage
import i18n.Localizer
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer2
import scene.actors.LabelText
import util.DimensionUtils
import weather2.WeatherStage
import kotlin.math.PI

class MoonPhaseWidget : InfoWidget() {
    private fun updateColors() {
        layout.value.setColorLight(context.getTextColor())
        layout.value.setAlpha(context.getTextAlpha())
    }

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    private val layout: Lazy<LayoutContainer2> = lazy { createLayout(this) }
    override fun getView(): DisplayObject = layout.value
    override fun onSettingsChanged() {
        updateColors()
    }

    override fun refresh() {
        var s = Localizer.translate("Moon Phase")
        val v = context.model.moon.getPhase()
        // The phase value is multiplied by 100 and rounded before the percent sign is added.
        s += " ${DimensionUtils.round(v.value * 100)}%"
        phaseLabel.value.setText(s)
        // The angle depends only on the hemisphere: -155 degrees in the southern hemisphere and
        // -25 in the northern. These convert to about -2.71 and -0.44 radians.
        arrow.value.setAngle(((if (context.model.astro.isSouthernHemisphere()) -155f else -25f) * PI / 180).toFloat())
        // The row is invalidated because the new label text can change its width.
        layout.value.invalidate()
        updateColors()
    }

    companion object {
        private fun createArrow(): ArrowImage {
            val icon = WeatherStage.getInstance().getIconAtlas().createImage("arrow1")
            icon.setMode(2)
            val result = ArrowImage(icon)

            return result
        }

        private fun createLayout(widget: MoonPhaseWidget): LayoutContainer2 {
            val layout = HorizontalLayout()
            layout.setVerticalAlign(2)
            val result = LayoutContainer2(layout)
            result.setName("moonPhase")
            result.addChild(widget.phaseLabel.value)
            result.addChild(widget.arrow.value)

            return result
        }

        private fun createPhaseLabel(widget: MoonPhaseWidget): LabelText {
            var result = widget.context.createLabel("[moonPhase]")

            return result
        }
    }

    /**
     * These delegates are assigned at the end of construction. layout reads them only when first
     * accessed, which happens after construction, so they are already set.
     */
    private val phaseLabel: Lazy<LabelText> = lazy { createPhaseLabel(this) }
    private val arrow: Lazy<ArrowImage> = lazy { createArrow() }
}

/*
 * Shows the sunrise time next to a sunrise icon in one row. When the sun times report a sunrise of
 * 0, it shows the translated word "Absent" in lowercase instead. The row is built lazily on the
 * first getView or refresh. Both refresh and settings changes reapply the context's text color and
 * alpha.
 */
package app.weather.info

import i18n.Localizer
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.IconTextRow
import time.TimeFormats
import weather2.WeatherStage

class SunriseWidget: InfoWidget() {
    override fun onAttach() {
    }

    override fun onDetach() {
    }

    private val layout: Lazy<IconTextRow> = lazy { createLayout(this) }
    override fun getView(): DisplayObject = layout.value
    override fun onSettingsChanged() {
        updateColors()
    }

    override fun refresh() {
        val weather = context.model.astro
        val sunrise = weather.getSunTimes().getSunrise()
        // A sunrise value of 0 is treated as no sunrise.
        val s = if (sunrise != 0L) TimeFormats.getDefault().format(sunrise, false, true) else Localizer.translate("Absent").lowercase()
        // If the formatter returns null, the text is set to empty.
        layout.value.getTextField().setText(s ?: "")
        updateColors()
    }

    private fun updateColors() {
        layout.value.setColorLight(context.getTextColor())
        layout.value.setAlpha(context.getTextAlpha())
    }

    companion object {
        private fun createLayout(widget: SunriseWidget): IconTextRow {
            val stage = widget.context.requireStage() as WeatherStage
            val scale = stage.getUiManager().getDpiScale()
            // Icon-to-text spacing is 4 times the DPI scale, for example 6 at scale 1.5.
            val spacing = 4 * scale
            var textField = widget.context.createLabel("[sunrise]")
            
            val icon = WeatherStage.getInstance().getIconAtlas().createImage("sunrise")
            val layout = IconTextRow(icon, textField)
            layout.setSpacing(spacing)
            
            // The cast below throws if the row's layout is not a HorizontalLayout.
            val rowLayout = layout.getLayout()
            (rowLayout as HorizontalLayout).setVerticalAlign(2)

            return layout
        }
    }
}

/*
 * Shows the sunset time beside a sunset icon in a lazily built row. When the sun times give 0 for
 * sunset, it shows the lowercase translated "Absent" instead. Text color and alpha follow the
 * context; they are set after each refresh and again whenever settings change.
 */
package app.weather.info

import i18n.Localizer
import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.IconTextRow
import time.TimeFormats
import weather2.WeatherStage

class SunsetWidget : InfoWidget() {
    /**
     * Built on first access by getView or refresh, because the factory needs the context's stage.
     */
    private val layout: Lazy<IconTextRow> = lazy { createLayout(this) }

    override fun onAttach() {}

    override fun onDetach() {}

    override fun getView(): DisplayObject = layout.value

    override fun onSettingsChanged() {
        updateColors()
    }

    override fun refresh() {
        val weather = context.model.astro
        val sunset = weather.getSunTimes().getSunset()
        // 0 stands for no sunset on this day's sun times.
        val s = if (sunset != 0L) TimeFormats.getDefault().format(sunset, false, true) else Localizer.translate("Absent").lowercase()
        // A null from the formatter becomes an empty label.
        layout.value.getTextField().setText(s ?: "")
        updateColors()
    }

    private fun updateColors() {
        layout.value.setColorLight(context.getTextColor())
        layout.value.setAlpha(context.getTextAlpha())
    }

    companion object {
        private fun createLayout(widget: SunsetWidget): IconTextRow {
            val stage = widget.context.requireStage() as WeatherStage
            val scale = stage.getUiManager().getDpiScale()
            // Scaled by DPI, so scale 2 gives 8 between icon and text.
            val spacing = 4 * scale
            val textField = widget.context.createLabel("[sunset]")
            
            val icon = WeatherStage.getInstance().getIconAtlas().createImage("sunset")
            val layout = IconTextRow(icon, textField)
            layout.setSpacing(spacing)
            
            // The HorizontalLayout cast throws if the row uses a different layout.
            val rowLayout = layout.getLayout()
            (rowLayout as HorizontalLayout).setVerticalAlign(2)

            return layout
        }
    }
}

package app.weather.info

import moment.MomentModel
import scene.actors.ControlPlacement
import scene.actors.LabelText
import scene.actors.TextFieldFactory
import weather2.WeatherStage

/**
 * The weather inspector: lines of weather info (InfoWidget) about its moment model, drawn on its
 * stage in the stage theme's small and large fonts and its text colour. While [isInteractive],
 * the widgets' links open on a press.
 */
class Inspector(private val stage: WeatherStage, val model: MomentModel) {
    var isInteractive = true
    private var textColor = 0xffffff
    private var textAlpha = 1f
    private val widgets = mutableListOf<InfoWidget>()

    fun requireStage(): WeatherStage = stage

    fun getFontStyle(): ControlPlacement = stage.controlManager.requireScreen().smallFontStyle

    fun getLargeFontStyle(): ControlPlacement = stage.controlManager.requireScreen().largeFontStyle

    fun getTextColor(): Int = textColor

    fun getTextAlpha(): Float = textAlpha

    /** Sets the text colour and alpha of every line. */
    fun setTextColor(color: Int, alpha: Float) {
        textColor = color
        textAlpha = alpha
        widgets.forEach { it.onSettingsChanged() }
    }

    /** A label in the inspector's font, named for the value it shows. */
    fun createLabel(name: String): LabelText {
        val label = TextFieldFactory.create(getFontStyle())
        label.name = name
        return label
    }

    /** Attaches the widget and shows the model's current values in it. */
    fun add(widget: InfoWidget) {
        widget.context = this
        widgets.add(widget)
        widget.onAttach()
        widget.refresh()
        widget.onSettingsChanged()
    }

    fun remove(widget: InfoWidget) {
        if (widgets.remove(widget)) widget.onDetach()
    }

    /** Shows the model's values again, after it changed. */
    fun refresh() {
        widgets.forEach { it.refresh() }
    }
}

package app.screen2

import app.hud.RsButton
import i18n.Localizer
import rs.lib.mp.ui.SkinnedContainer

/**
 * Container holding the "Weather forecast" button.
 */
class WeatherForecastButtonPanel : SkinnedContainer(createWeatherButton()) {

    companion object WeatherForecastButtonPanelCompanion {

        private fun createWeatherButton(): RsButton {
            return RsButton()
        }
    }

    /**
     * The skin and label are set when the panel is added, because the theme is read from the
     * stage, which exists only then.
     */
    override fun doAdded() {
        val theme = requireStage().touchSystem.requireScreen()
        (getContent() as RsButton).also {
            theme.dispatchHandler(it)
            it.getOrCreateLabel().text = Localizer.translate("Weather forecast")
            // The button takes no input itself, so taps are left to the panel around it.
            it.isInteractive = false
            it.invalidate()
        }
    }

    /** Lays the panel out again after the screen placed it. */
    fun refresh() {
        invalidate()
    }
}

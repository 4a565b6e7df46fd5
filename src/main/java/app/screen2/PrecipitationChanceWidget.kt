/*
 * Shows a non-interactive caption naming the kind of precipitation, plus its chance as a rounded
 * percent, in a padded skinned container. A listener on the main moment model's event dispatcher
 * calls updateChance on every event, and refresh runs the same path. updateChance decides
 * visibility first and fills the labels only when the widget is shown. dispose removes the
 * listener.
 */
package app.screen2

import i18n.Localizer
import kotlin.math.roundToInt
import rs.core.event.Event
import rs.core.event.EventListener
import app.hud.DeviceType
import app.hud.RsButton
import rs.lib.mp.ui.LayoutContainer2
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.layout.HorizontalLayout
import debug.DebugFlags

class PrecipitationChanceWidget(private val screen: LandscapeHudView) {
    private val precipitationContainer: SkinnedContainer
    private val chanceLabel: RsButton
    private val percentLabel: RsButton
    private val weatherListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateChance()
        }
    }

    init {
        // The constructor needs the screen on a stage for metrics and font styles.
        val stage = screen.requireStage()
        val mc = stage.touchSystem
        val scale = mc.scale
        val registry = mc.requireScreen()
        val layout = HorizontalLayout()
        val container = LayoutContainer2(layout)
        chanceLabel = RsButton()
        val chanceButton = chanceLabel
        chanceButton.name = "RsButtonTransparent"
        chanceButton.isInteractive = false
        chanceButton.init()
        chanceButton.setPadding(0f)
        // Phone layouts use the small font, others the medium one; both labels share it.
        var fontStyle = registry.smallFontStyle
        if (screen.rootView.screenLayout != DeviceType.PHONE) {
            fontStyle = registry.mediumFontStyle
        }
        chanceButton.getOrCreateLabel().style = fontStyle
        container.addChild(chanceButton)

        percentLabel = RsButton()
        val percentButton = percentLabel
        percentButton.name = "RsButtonTransparent"
        percentButton.init()
        percentButton.setPadding(0f)
        // Zero minimum width lets the percent label shrink to its text.
        percentButton.minWidth = 0f
        percentButton.getOrCreateLabel().style = fontStyle
        container.addChild(percentButton)

        precipitationContainer = SkinnedContainer(container)
        val precipContainer = precipitationContainer
        precipContainer.name = "precipitationChance"
        precipContainer.isInteractive = false
        precipContainer.setMotionAllowed(false)
        precipContainer.isVisible = false
        // Side padding scales with metrics, 8 at scale 2.
        val pad = 4 * scale
        precipContainer.setPaddingLeft(pad)
        precipContainer.setPaddingRight(pad)

        val weatherModel = screen.rootView.clientController.mainMomentModel
        weatherModel.eventDispatcher.add(weatherListener)
        precipContainer.isVisible = false
        // Sets the initial state at once instead of waiting for the first model event.
        updateChance()
    }

    fun dispose() {
        screen.rootView.clientController.mainMomentModel.eventDispatcher.remove(weatherListener)
    }

    fun getContainer(): SkinnedContainer = precipitationContainer

    fun refresh() {
        updateChance()
    }

    private fun updateChance() {
        val baseScreen = screen.rootView
        val weather = baseScreen.clientController.mainMomentModel.weather.current.precipitation
        // NaN marks a missing value, which hides the widget.
        var chance = if (weather.isProvided()) weather.value else Float.NaN
        // Shown only with a value, neither debug hide flag, no pending live transition and
        // displayMode 0.
        val show = !chance.isNaN() &&
            !DebugFlags.hidePrecipitation &&
            !DebugFlags.hideOverlays &&
            !baseScreen.clientController.momentController.isLiveTransitionPending() &&
            screen.displayMode == 0
        // The screen is invalidated only when visibility actually flips.
        if (precipitationContainer.isVisible != show) {
            precipitationContainer.isVisible = show
            screen.invalidate()
        }
        if (!show) {
            return
        }
        val type = weather.mode
        // snowAndRain uses the rain caption; any other mode gets the generic caption.
        val chanceText = when (type) {
            "rain" -> Localizer.translate("Rain chance")
            "snow" -> Localizer.translate("Snow chance")
            "snowAndRain" -> Localizer.translate("Rain chance")
            else -> Localizer.translate("Precipitation chance")
        }
        chanceLabel.text = chanceText
        // The value is a fraction: 0.375 becomes 37.5, rounds to 38 and reads "38%".
        chance *= 100
        val percent = chance.roundToInt().toString() + "%"
        percentLabel.text = percent
    }
}

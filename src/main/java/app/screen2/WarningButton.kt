/*
 * Round HUD button showing the current location's weather alerts. Its visibility and icon come
 * from the alert feed, and its background and badge rings come from the feed's maximum severity.
 * Severity is recomputed on the background clock when the feed, locale or feed source changes,
 * then posted to threadController, where it is stored in weatherLevel and redrawn by
 * updateAppearance. Pressing logs an event and runs clickAction, which by default opens either the
 * single alert or the alert list. onUpdate places the rings at the top-right of the button.
 */
package app.screen2

import app.alerts.AlertFeed
import app.alertstate.AlertStateHolder
import app.alertstate.EventSource
import analytics.Analytics
import logging.Log
import app.hud.HighlightWidget
import app.hud.RsButton
import i18n.Localizer
import app.location.LocationModel
import platform.Platform
import app.screen.BaseScreen
import app.thread.Clock
import weather.AlertSeverities as AlertLevel
import weather.WeatherStore
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.RingShape
import weather2.WeatherStage
import yo.lib.mp.model.YoModel

class WarningButton(private val view: BaseScreen) : RsButton() {
    /**
     * When set, the button is also hidden while the severity is "unknown". Read only on the next
     * updateAppearance call.
     */
    private var hideOnUnknown = false
    private var transparentBackground = false
    /**
     * An external switch applied after all other visibility rules; false always hides the button.
     */
    private var enabled = true
    private val ringImage: RingShape
    private val iconImage: RingShape
    /**
     * Public and replaceable; onPressed runs whatever is assigned here.
     */
    var clickAction: () -> Unit
    /**
     * "unknown" is also the value used when there is no feed, and updateAppearance treats it as
     * having no severity styling.
     */
    private var weatherLevel = "unknown"
    private val onEventListener: (Event) -> Unit
    private val onOptionsChangeListener: EventListener<Any?>
    private val onAlertDataChangeCallback: (AlertFeed) -> Unit
    private val onOnRegionChangedCallback: (Any?) -> Unit

    init {
        ringImage = RingShape().apply {
            color = 0xffffff
            alpha = .5f
        }
        iconImage = RingShape().apply {
            color = 0xffffff
            alpha = .8f
        }

        clickAction = { onButtonClicked() }
        name = "warningButton"
        isInteractive = true
        setMotionAllowed(true)
        ignoreLayout = true

        pendingTextSkin = WeatherStage.instance.requireTexturePool().getRequiredImage("info_outline")
        setFocusTarget(view.screen.hudReadConflict)
        // Radii scale with the touch-system scale, so the badges keep their proportions across
        // screen densities.
        iconImage.radius = 5 * scale8
        addChild(iconImage)
        ringImage.radius = 4 * scale8
        addChild(ringImage)
        onEventListener = { e -> onEventUpdate(e) }
        onOptionsChangeListener = EventListener {
            threadController.post {
                if (isDisposed) return@post
            }
        }
        onAlertDataChangeCallback = { refreshReport() }
        onOnRegionChangedCallback = { refreshReport() }

    }

    override var styleName: String = "round-button"

    private fun onButtonClicked() {
        // The location id is read on the press thread before posting. The feed itself is re-read
        // on the background clock, where checkNotNull throws if it has become null by then.
        val locationId = view.clientController.locationModel.requireInfo().id
        Clock.background.post {
            sendAlertAction(locationId)
        }
    }

    private fun sendAlertAction(locationId: String) {
        val feed = alertReport
        checkNotNull(feed)
        Analytics.logEvent("alert_button_action", null)
        // Exactly one alert opens that alert directly; zero or several open the list for the
        // location.
        if (feed.alerts.size == 1) {
            val alert = feed.alerts[0]
            view.navigation.showAlert(locationId, alert.id)
        } else {
            view.navigation.showAlerts(locationId)
        }
    }


    private fun subscribeToUpdates(store: AlertStateHolder) {
        if (isDisposed) return
        YoModel.options.onChange.add(onOptionsChangeListener)
        Localizer.onChange.add(onOnRegionChangedCallback)
        store.onFeedChange.add(onAlertDataChangeCallback)
        // Computes the severity once on subscribe, so the level does not wait for the first change
        // event.
        refreshReport()
    }

    private fun unsubscribeFromUpdates(store: AlertStateHolder) {
        YoModel.options.onChange.remove(onOptionsChangeListener)
        Localizer.onChange.remove(onOnRegionChangedCallback)
        store.onFeedChange.remove(onAlertDataChangeCallback)
    }

    private val reportEventSource: EventSource
        get() = weatherData.alertState.feedSource

    private fun refreshReport() {
        val feed = alertReport
        // A null feed maps to "unknown", the same value the field starts with.
        val alertReportLevel = feed?.getMaxSeverity() ?: "unknown"
        threadController.post { updateReportLevel(alertReportLevel) }
    }

    private fun updateReportLevel(level: String) {
        if (isDisposed) return
        // Skips the redraw when the level has not changed.
        if (weatherLevel == level) return
        weatherLevel = level
        updateAppearance()
    }

    /**
     * Redraws at once with the current level and posts a recompute, which redraws again only if
     * the level turns out different.
     */
    private fun onEventUpdate(e: Event) {
        Clock.background.post { refreshReport() }
        updateAppearance()
    }

    private fun updateAppearance() {
        val c = weatherData.requireInfo()
        val d = alertReport
        val providerId = d?.provider?.id
        // Gidromet alerts are hidden unless the location qualifies or the language is Ukrainian
        val yesOnUkrainian = providerId == "gidromet" && ((!c.isRussia && !Localizer.isCustomRegion()) || Localizer.getLanguage() == "uk")
        val alertReport = this.alertReport
        // Starts from alerts being enabled, a non-null feed, and the Gidromet rule not applying;
        // the later lines can only narrow this further.
        isVisible = Platform.isAlertsEnabled() && alertReport != null && !yesOnUkrainian

        if (hideOnUnknown) {
            isVisible = isVisible && weatherLevel != "unknown"
        }
        isVisible = isVisible && enabled
        // Once hidden, or when there is no feed or no alerts, the skin and rings keep whatever the
        // last full pass set.
        if (!isVisible) return
        if (alertReport == null) return
        if (alertReport.alerts.isEmpty()) return
        val icon = alertReport.iconInfo
        val texture = if (icon != null) {
            WeatherStage.instance.requireTexturePool().getImage(icon.iconId)
        } else {
            null
        }
        // A missing icon texture is logged with its id and alert count, and the generic
        // info_outline image is used instead.
        val skin = texture ?: run {
            Log.putString("iconId", icon?.iconId)
            Log.putInt("alertReport.size", alertReport.alerts.size)
            Log.error(IllegalStateException("icon missing"))
            WeatherStage.instance.requireTexturePool().getRequiredImage("info_outline")
        }

        pendingTextSkin = skin
        if (defaultSkin == null) return
        // The decorations below require defaultSkin to be a HighlightWidget.
        val h5Skin = defaultSkin as HighlightWidget

        if (icon == null) return

        val ring = ringImage
        // Shown only when the level ranks strictly above "minor"; the neutral colour and alpha set
        // here are the defaults that the severity branches below override.
        ring.isVisible = hasMinorAlert()
        ring.alpha = .5f
        ring.color = 0xffffff

        iconImage.isVisible = false

        h5Skin.colorSchemeId = "backgroundColor"
        if (transparentBackground) {
            h5Skin.alphaSchemeId = null
            h5Skin.alphaOverride = 0f
        } else {
            h5Skin.alphaSchemeId = "backgroundAlpha"
        }

        // Unknown or unrecognised levels stop here, keeping the scheme-driven background and the
        // neutral ring.
        if (weatherLevel == "unknown" || !AlertLevel.isKnown(weatherLevel)) return
        // The extreme level drops the ring and replaces the scheme colour with a fixed colour
        // override.
        if (weatherLevel == "extreme") {
            ring.isVisible = false
            h5Skin.colorSchemeId = null
            h5Skin.alphaSchemeId = "backgroundAlpha"
            h5Skin.colorOverride = 0xaf1900
            h5Skin.alphaOverride = Float.NaN
            return
        }
        // Other known levels tint the ring and show the inner icon ring; the outer ring stays
        // visible only above "minor".
        ring.color = 0xaf1900
        iconImage.isVisible = true
    }

    /**
     * The touch-system scale; every badge size and offset multiplies by it.
     */
    val scale8: Float
        get() = view.stage2.touchSystem.scale

    /**
     * Applied on the next updateAppearance call, not immediately.
     */
    fun setTransparentBackground(value: Boolean) {
        transparentBackground = value
    }

    fun setButtonEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        updateAppearance()
    }

    /** The button is at least [size] wide and tall. */
    fun setMinSize(size: Float) {
        minWidth = size
        minHeight = size
    }

    fun setHideOnUnknown(value: Boolean) {
        hideOnUnknown = value
    }

    /** Re-reads the alert feed state into the button's visibility, icon and colours. */
    fun refresh() {
        updateAppearance()
    }

    val weatherData: LocationModel
        get() {
            return view.clientController.locationModel
        }

    val alertReport: AlertFeed?
        get() {
            return weatherData.alertState.feed
        }

    fun hasMinorAlert(): Boolean {
        // Strictly greater than zero, so a level equal to "minor" does not count.
        return AlertLevel.compare(weatherLevel, "minor") > 0
    }

    override fun onUpdate() {
        super.onUpdate()
        // A hidden ring is not repositioned, and neither is the inner icon ring.
        if (!ringImage.isVisible) return
        val image = ringImage
        // Both rings sit 13 scaled units right of and above the centre. For example, a 60×60
        // button at scale 2 places them at (56, 4).
        image.x = width / 2 + scale8 * 13
        image.y = height / 2 - scale8 * 13
        if (iconImage.isVisible) {
            iconImage.x = image.x
            iconImage.y = image.y
        }
    }

    override fun onPressed() {
        Analytics.logEvent("landscape_button_action", null)
        this.clickAction()
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // The holder is read on the stage thread and passed into the posted call, so subscription
        // uses this instance.
        val store = weatherData.alertState
        Clock.background.post { subscribeToUpdates(store) }

        val s = reportEventSource
        // The feed-source listener is added synchronously, unlike the others, which are added on
        // the background clock.
        s.onChange.add(onEventListener)

        updateAppearance()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()

        val store = weatherData.alertState
        Clock.background.post { unsubscribeFromUpdates(store) }

        reportEventSource.onChange.remove(onEventListener)
    }

    private var floating = false

    /** A floating warning button is laid over the HUD instead of taking room in a column. */
    fun setFloating(value: Boolean) {
        floating = value
        invalidate()
    }

    private var expanded = false

    /** Whether the expanded (labelled) form is asked for; nothing asks for it yet. */
    fun isExpandRequested(): Boolean = false

    fun setExpanded(value: Boolean) {
        // An unchanged value skips the invalidation.
        if (expanded == value) return
        expanded = value
        invalidate()
    }

    /** The y the phone layout placed the button at, px. */
    private var anchorY = 0f

    fun setAnchorY(y: Float) {
        anchorY = y
    }
}

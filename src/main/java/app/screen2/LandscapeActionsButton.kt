/*
 * Round "smile" button that logs an analytics event and opens the HUD's landscape actions when
 * pressed. While on stage it listens to landscape nest changes and recomputes its visibility on
 * each change and once when added. It is visible only when the current landscape manifest has at
 * least one action category, the UI is enabled, and the display mode is not 2.
 */
package app.screen2

import analytics.Analytics
import app.hud.RsButton
import app.landscape2.Landscape
import app.screen.BaseScreen
import weather2.WeatherStage
import rs.core.event.Event
import yo.lib.mp.model.landscape.LandscapeActions
import yo.lib.mp.model.landscape.LandscapeManifest

class LandscapeActionsButton(
    view: BaseScreen
) : RsButton() {

    private val screenView: BaseScreen = view

    init {
        isInteractive = true
        setFocusEnabled(true)
        canToggle = false
        setFocusTarget(hudView().hudReadConflict)
        pendingTextSkin = WeatherStage.instance.requireTexturePool().getRequiredImage("smile")
    }

    init { setTypeName("round-button") }

    override fun onPressed() {
        Analytics.logEvent("landscape_actions_button_action", null)
        hudView().showActions(null)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Subscribed only while on stage. The matching removal is in doStageRemoved.
        hudView().rootView.landscapeNest.onChange.add(::onLandscapeSwitch)
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        hudView().rootView.landscapeNest.onChange.remove(::onLandscapeSwitch)
    }

    fun getLandscape(): Landscape {
        return screenView.landscape
    }

    fun hudView(): LandscapeHudView {
        return screenView.screen
    }

    private fun onLandscapeSwitch(e: Any?) {
        updateVisibility()
    }

    /**
     * A missing info, manifest or actions object counts the same as an empty category list.
     */
    private fun updateVisibility() {
        var landscapeActions: LandscapeActions? = null
        var manifest: LandscapeManifest? = null
        val landscapeInfo = getLandscape().info
        if (landscapeInfo != null) {
            manifest = landscapeInfo.manifest
        }

        if (manifest != null) {
            landscapeActions = manifest.actions
        }
        val visible = landscapeActions != null && landscapeActions.categories.isNotEmpty()
        isVisible = (visible && hudView().isUiEnabled()
                && screenView.screen.displayMode != 2)
    }

    companion object LandscapeActionsButtonCompanion
}

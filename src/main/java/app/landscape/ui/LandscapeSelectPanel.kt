/*
 * A preview bar with a "Landscape - Preview" header and Select and Cancel buttons, shown while the
 * hud's uiContext is visible. Select reads the previewed landscape and location on the UI side and
 * stores the choice on the model thread. It then posts back to hide the bar. Cancel asks the model
 * thread which landscape the location resolves to, then reselects it in the app window on the
 * panel's thread and hides the bar. Each step after a thread hop first checks isDisposed, since
 * the panel can be disposed between posts.
 */
package app.landscape.ui

import app.common.getModelThreadController
import app.hud.RsButton
import i18n.Localizer
import app.landscape2.LandscapeSwitchEvent
import rs.lib.mp.ui.layout.ColumnLayout
import rs.lib.mp.ui.layout.Layout
import rs.lib.mp.ui.layout.RowLayout
import app.location.LocationModel
import app.preload.AppWindow
import app.screen2.LandscapeHudView
import rs.core.event.EventListener
import rs.lib.mp.ui.LayoutContainer2
import yo.lib.mp.model.YoModel

/**
 * The layout reads the screen's stage, so the screen must already be on stage when this panel is
 * constructed.
 */
class LandscapeSelectPanel(private val screen: LandscapeHudView) : LayoutContainer2(buildLayout(screen)) {
    private val selectHandler: EventListener<RsButton>
    private val cancelHandler: EventListener<RsButton>
    private val screenListener: (LandscapeSwitchEvent) -> Unit

    init {
        this.selectHandler = object : EventListener<RsButton> {
            private fun saveLandscape(panel: LandscapeSelectPanel, locationModel: LocationModel, locationId: String, landscapeId: String) {
                if (panel.isDisposed) {
                    return
                }
                // Writes only when the choice differs from the landscape already resolved for the
                // location, so selecting the current landscape stores nothing.
                if (YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId) != landscapeId) {
                    YoModel.landscapeManager.selectLandscape(locationId, landscapeId)
                }
                panel.screen.threadController.post { hidePanel(panel) }
            }

            private fun hidePanel(panel: LandscapeSelectPanel) {
                if (panel.isDisposed) {
                    return
                }
                // The hud's uiContext flag is the source of visibility; updateVisibility copies it
                // onto this panel.
                panel.screen.uiContext.visible = false
                panel.updateVisibility()
            }

            // The ids are read before the hop to the model thread, so model-thread code does not
            // touch the view. The location must have an id, or checkNotNull throws.
            override fun onEvent(value: RsButton) {
                val landscapeId = screen.getLandscape().requireInfo().id
                val locationModel = screen.landscapeContext.locationModel
                val locationId = checkNotNull(locationModel.locationId)
                val panel = this@LandscapeSelectPanel
                getModelThreadController().post { saveLandscape(panel, locationModel, locationId, landscapeId) }
            }
        }

        this.cancelHandler = object : EventListener<RsButton> {
            private fun resolveLandscape(panel: LandscapeSelectPanel, locationId: String, controller: AppWindow) {
                if (panel.isDisposed) {
                    return
                }
                // Runs on the model thread; the result is carried back to the panel's thread to
                // change the view.
                val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                panel.threadController.post { restoreLandscape(panel, controller, landscapeId) }
            }

            private fun restoreLandscape(panel: LandscapeSelectPanel, controller: AppWindow, landscapeId: String) {
                if (panel.isDisposed) {
                    return
                }
                // Switches the view back to the stored landscape before hiding the preview.
                controller.glAtomicSelectLandscape(landscapeId, false)
                panel.screen.uiContext.visible = false
                panel.updateVisibility()
            }

            override fun onEvent(value: RsButton) {
                val controller = screen.appWindow
                val locationId = checkNotNull(controller.modelHolder.locationModel.locationId)
                val panel = this@LandscapeSelectPanel
                getModelThreadController().post { resolveLandscape(panel, locationId, controller) }
            }
        }

        screenListener = { onScreenChanged(it) }
    }

    /**
     * This block runs after the first init block, so selectHandler and cancelHandler are already
     * set when they are attached to the buttons.
     */
    init {
        val headerLabel = RsButton()
        headerLabel.isInteractive = false
        headerLabel.init()
        headerLabel.text = (Localizer.translate("Landscape") + " - " + Localizer.translate("Preview"))
        headerLabel.validate()
        addChild(headerLabel)

        val e = screen.requireStage().touchSystem.scale
        val buttonContainerLayout = RowLayout()
        // The row padding scales with touch scale, for example 40 at scale 2, while the spacing of
        // 2 does not.
        buttonContainerLayout.padding = 20 * e
        buttonContainerLayout.spacing = 2
        val buttonContainer = LayoutContainer2(buttonContainerLayout)
        addChild(buttonContainer)

        val selectButton = RsButton()
        selectButton.init()
        selectButton.text = (Localizer.translate("Select"))
        buttonContainer.addChild(selectButton)
        selectButton.onClick.add(selectHandler)

        val cancelButton = RsButton()
        cancelButton.init()
        cancelButton.text = (Localizer.translate("Cancel"))
        buttonContainer.addChild(cancelButton)
        cancelButton.onClick.add(cancelHandler)
        buttonContainer.validate()
        // Each landscape switch re-syncs visibility; doDispose removes this listener.
        screen.landscapeView.onChange.add(screenListener)
    }

    /**
     * Visibility always follows screen.uiContext.visible and is re-laid out right away.
     */
    private fun updateVisibility() {
        this.isVisible = screen.uiContext.visible
        invalidate()
        validate()
    }

    override fun doDispose() {
        screen.landscapeView.onChange.remove(screenListener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
    }

    companion object {
        /**
         * The column uses padding 20 scaled by touch scale and an unscaled spacing of 5.
         */
        private fun buildLayout(screen: LandscapeHudView): Layout {
            var e = screen.requireStage().touchSystem.scale
            return ColumnLayout().apply {
                padding = 20 * e
                spacing = 5
            }
        }
    }

    private fun onScreenChanged(e: LandscapeSwitchEvent) {
        updateVisibility()
    }
}

package app.screen2

import app.hud.Control

/**
 * The phone HUD's trial panel slot, laid out under the side column while its view is visible.
 * No trial panel view exists in the tree, so view() is null and the layout skips the slot.
 */
class TrialPanelController(private val hud: LandscapeHudView) {
    private var view: Control? = null

    fun view(): Control? = view
}

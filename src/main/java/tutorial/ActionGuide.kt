/*
 * Shows an actions panel, created lazily from the host window's native UI, and routes its offer,
 * accept and close callbacks to abstract hooks. Launching the guide shows the panel. Dismissal
 * runs the base dismissal first, then hides the panel.
 */
package tutorial

import i18n.Localizer
import panel.ActionsPanel

abstract class ActionGuide(host: GuideController) : TimedGuide(host) {
    private val actions = lazy { createActions(host, this@ActionGuide) }

    private fun createActions(host: GuideController, guide: ActionGuide): ActionsPanel {
        val result = host.window.nativeUi.createPanel()
        result.setOnOffer { guide.onOfferAction() }
        result.setOnAccept { guide.onAcceptAction() }
        result.setOnClose { guide.onCloseAction() }
        return result
    }

    protected abstract fun onOfferAction()

    abstract fun onAcceptAction()

    protected abstract fun onCloseAction()

    fun getActions(): ActionsPanel {
        return actions.value
    }

    /**
     * This runs before any subclass init, so a subclass that sets its own button text replaces
     * this default.
     */
    init {
        getActions().setLabel(Localizer.translate("New"))
        getActions().setButtonText(Localizer.translate("Try"))
    }

    override fun onLaunch() {
        getActions().show()
    }

    override fun doDismiss() {
        super.doDismiss()
        getActions().hide()
    }
}

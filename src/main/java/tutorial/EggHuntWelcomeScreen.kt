/*
 * Logs a welcome analytics event, then builds and shows a guide dialog that announces the egg
 * hunt. Closing the dialog dismisses the screen. Accepting it runs a callback that can store that
 * the welcome was seen.
 */
package tutorial

import analytics.Analytics
import dialog.GuideDialog
import i18n.Localizer
import yo.lib.mp.model.options.EggHuntOptions

class EggHuntWelcomeScreen(host: GuideController) : TimedGuide(host) {

    override fun onLaunch() {
        val map = HashMap<String, String>()
        map["action"] = "welcome"
        Analytics.logEvent("eggHunt", map)

        val builder = window.nativeUi.getDialogs().createGuideDialog()
        builder.setTitle(Localizer.translate("Easter egg hunt"))
        // This count is substituted into the {0} placeholder of the localized message.
        val eggCount = "19"
        builder.setText(Localizer.format("Try to find {0} eggs we have hidden in YoWindow", eggCount))
        builder.setButtonText(Localizer.translate("Start"))
        builder.setId("egg_hunt_welcome")
        val screen = this
        builder.setOnCloseAction { screen.dismiss() }
        builder.setOnAcceptAction { screen.onAcceptAction(builder, screen) }
        builder.show()
    }

    /**
     * The flag is stored only if isAccepted() is true when the accept callback runs. Otherwise
     * nothing is persisted.
     */
    private fun onAcceptAction(guideDialog: GuideDialog, screen: EggHuntWelcomeScreen) {
        if (guideDialog.isAccepted()) {
            EggHuntOptions.isWelcomeSeen = true
        }
    }
}

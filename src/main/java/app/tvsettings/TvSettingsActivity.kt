package app.tvsettings

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.host.TaskHostActivity
import host.HostApp
import i18n.Localizer

/**
 * The TV settings: a first step that lists the settings, each opening its own step (screensaver,
 * water); the host must be loaded first, as the steps read the options.
 */
class TvSettingsActivity : TaskHostActivity(HostApp.hostReadiness) {
    override fun initHost(state: Bundle?) {
        if (state == null) GuidedStepSupportFragment.addAsRoot(this, RootStepFragment(), android.R.id.content)
    }

    /** The list of settings; a click opens the setting's step over it. */
    class RootStepFragment : BaseGuidedStepFragment() {
        override fun buildGuidance(savedInstanceState: Bundle?) =
            GuidanceStylist.Guidance(Localizer.translate("Settings"), null, null, null)

        override fun buildActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            actions.add(GuidedAction.Builder().id(0).title(Localizer.translate("Disable screensaver")).build())
            actions.add(GuidedAction.Builder().id(1).title(Localizer.translate("Water")).build())
        }

        override fun usesSavedChoice(): Boolean = false

        override fun onGuidedActionClicked(action: GuidedAction) {
            add(parentFragmentManager, if (action.id == 0L) ScreensaverStepFragment() else WaterStepFragment())
        }
    }
}

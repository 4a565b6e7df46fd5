/*
 * Settings step with an On/Off pair for disabling the screensaver, read from and written to
 * AppOptions. On stands for the screensaver being disabled, so it starts checked when AppOptions
 * reports it off. A click stores the choice before the default click handling runs.
 */
package app.tvsettings

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import i18n.Localizer
import yo.core.options.AppOptions

@SuppressLint("NewApi")
class ScreensaverStepFragment : BaseGuidedStepFragment() {
    override fun buildGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(Localizer.translate("Disable screensaver"), null, null, null)
    }
    override fun buildActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val screensaverOff = AppOptions.isScreensaverDisabled()
        actions.add(
            GuidedAction.Builder().id(ACTION_ID_ON).title(Localizer.translate("On")).checkSetId(1).build().apply {
                setChecked(screensaverOff)
            }
        )
        actions.add(
            GuidedAction.Builder().id(ACTION_ID_OFF).title(Localizer.translate("Off")).checkSetId(1).build().apply {
                setChecked(!screensaverOff)
            }
        )
    }

    override fun usesSavedChoice(): Boolean {
        return false
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        val actionId = action.id.toInt()
        // Any ID other than ACTION_ID_ON, including ACTION_ID_OFF, stores false, which turns the
        // screensaver back on.
        AppOptions.setScreensaverDisabled(actionId == ACTION_ID_ON.toInt())
        super.onGuidedActionClicked(action)
    }

    companion object {
        /**
         * The IDs are Long for GuidedAction and are compared as Int in onGuidedActionClicked.
         */
        const val ACTION_ID_ON: Long = 0
        const val ACTION_ID_OFF: Long = 1
    }
}

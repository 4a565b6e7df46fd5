/*
 * Settings step with an On/Off pair for the water option. The checked action comes from
 * AppOptions.isWaterEnabled, and a click writes the choice back before the default click handling
 * runs.
 */
package app.tvsettings

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import i18n.Localizer
import yo.core.options.AppOptions

@SuppressLint("NewApi")
class WaterStepFragment : BaseGuidedStepFragment() {
    override fun buildGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(Localizer.translate("Water"), null, null, null)
    }
    override fun buildActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val waterOn = AppOptions.isWaterEnabled()
        actions.add(
            GuidedAction.Builder().id(ACTION_ID_ON).title(Localizer.translate("On")).checkSetId(1).build().apply {
                setChecked(waterOn)
            }
        )
        actions.add(
            GuidedAction.Builder().id(ACTION_ID_OFF).title(Localizer.translate("Off")).checkSetId(1).build().apply {
                setChecked(!waterOn)
            }
        )
    }

    override fun usesSavedChoice(): Boolean {
        return false
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        val actionId = action.id.toInt()
        // Any ID other than ACTION_ID_ON, including ACTION_ID_OFF, stores false, which turns water
        // off.
        AppOptions.setWaterEnabled(actionId == ACTION_ID_ON.toInt())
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

/*
 * Marks a landscape as unlocked by a rewarded video and sets its trial state: an extended trial
 * gets three days with a zero timestamp, otherwise one day with a timestamp backdated from the
 * clock. Then apply() is called on the info.
 */
package yo.lib.mp.model.ad

import rs.core.MpLogger
import yo.lib.mp.model.landscape.LandscapeInfo
import time.Clock

object LandscapeInfoRewardUtil {
    fun updateTrialModeAfterRewardedVideo(landscapeInfo: LandscapeInfo, extendedTrial: Boolean) {
        landscapeInfo.rewardedTrial = true
        if (extendedTrial) {
            landscapeInfo.trialDaysCounter = 3
            landscapeInfo.trialTimestamp = 0
        } else {
            landscapeInfo.trialDaysCounter = 1
            // one day minus five minutes ago
            landscapeInfo.trialTimestamp = Clock.now() - 86100000L
            // In rd logging mode the timestamp is overwritten with an earlier one than the default
            // branch sets.
            if (MpLogger.rd) {
                // one day minus one minute ago
                landscapeInfo.trialTimestamp = Clock.now() - 86340000L
            }
        }
        landscapeInfo.apply()
    }
}

package ads

import adcore.RewardedAdLoadCallback
import ads.core.AdRequest

/** A rewarded video ad of one network; isReady() once a loaded ad waits to be shown. */
interface RewardedAd {
    fun isReady(): Boolean

    fun load(request: AdRequest, callback: RewardedAdLoadCallback)
}

/*
 * Holds a Google RewardItem behind the RewardContent type and declares no body of its own.
 */
package ads.adapters

import com.google.android.gms.ads.rewarded.RewardItem
import adcore.RewardContent

internal class GoogleRewardWrapper(private val native: RewardItem) : RewardContent

/*
 * Holds a Yandex Reward behind the RewardContent type and declares no body of its own.
 */
package ads.adapters

import com.yandex.mobile.ads.rewarded.Reward
import adcore.RewardContent

internal class RewardWrapper(private val native: Reward): RewardContent

/*
 * Wraps a myTarget Reward as RewardContent without exposing its contents.
 */
package ads.adapters

import adcore.RewardContent
import com.my.target.ads.Reward

class MyTargetReward(private val native: Reward) : RewardContent

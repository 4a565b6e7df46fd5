package ads.adapters

import ads.core.Reward

/**
 * Keeps the SDK reward object, which is passed on to onUserEarnedReward.
 */
class MyTargetReward(private val native: V1.f_2) : Reward

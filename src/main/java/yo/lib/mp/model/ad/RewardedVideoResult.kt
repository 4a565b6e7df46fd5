package yo.lib.mp.model.ad

/**
 * How a rewarded video ended, as a code: REWARDED (1) when the reward is granted, NOT_REWARDED (0)
 * when the video was closed early or none loaded in time, CANCELLED (6) when the user cancelled
 * the wait.
 */
class RewardedVideoResult(val code: Int) {
    companion object {
        const val NOT_REWARDED = 0
        const val REWARDED = 1
        const val CANCELLED = 6
    }
}

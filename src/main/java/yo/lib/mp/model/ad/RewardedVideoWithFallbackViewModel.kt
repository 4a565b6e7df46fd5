package yo.lib.mp.model.ad

import rs.core.event.EventSignal
import time.Timer
import yo.lib.mp.model.YoModel

/**
 * Shows the rewarded video of YoModel.ad: at once when it is loaded, else after waiting up to
 * WAIT_SECONDS for it to load (ticking each second). When it does not load in time, it finishes
 * without the reward (NOT_REWARDED). onFinish is dispatched once with the RewardedVideoResult.
 */
class RewardedVideoWithFallbackViewModel {
    val onAdLoadWaitStarted = EventSignal()
    val onAdLoadWaitTick = EventSignal()
    val onAdLoadWaitFinished = EventSignal()
    val onShowRewardedVideo = EventSignal()
    val onFinish = EventSignal()

    val rewardedVideoOwner: RewardedVideoOwner
        get() = YoModel.ad.rewardedVideoOwner

    var isShowing = false
        private set

    var waitedSeconds = 0L
        private set

    private var waitTimer: Timer? = null

    private val onWaitTick: (Timer) -> Unit = { timer ->
        waitedSeconds++
        onAdLoadWaitTick.dispatch()
        if (rewardedVideoOwner.isLoaded) {
            finishWait()
            onShowRewardedVideo.dispatch()
        } else if (!timer.isRunning) {
            finishWait()
            finish(RewardedVideoResult(RewardedVideoResult.NOT_REWARDED))
        }
    }

    private val onAdClosed: (Any?) -> Unit = {
        val code = if (rewardedVideoOwner.isRewarded) RewardedVideoResult.REWARDED else RewardedVideoResult.NOT_REWARDED
        finish(RewardedVideoResult(code))
    }

    fun show() {
        isShowing = true
        val owner = rewardedVideoOwner
        owner.onAdClosed.add(onAdClosed)
        if (owner.isLoaded) {
            onShowRewardedVideo.dispatch()
            return
        }
        owner.loadIfRequired()
        waitedSeconds = 0
        val timer = Timer(1000L, WAIT_SECONDS)
        timer.onTick.add(onWaitTick)
        waitTimer = timer
        onAdLoadWaitStarted.dispatch()
        timer.start()
    }

    fun finish(result: RewardedVideoResult) {
        if (!isShowing) return
        isShowing = false
        rewardedVideoOwner.onAdClosed.remove(onAdClosed)
        onFinish.dispatch(result)
    }

    /** Stops waiting for the video; the finish is reported by whoever cancelled. */
    fun cancel() {
        waitTimer?.stop()
        waitTimer = null
    }

    fun pause() {
        waitTimer?.setPaused(true)
    }

    fun resume() {
        waitTimer?.setPaused(false)
    }

    fun dispose() {
        cancel()
        rewardedVideoOwner.onAdClosed.remove(onAdClosed)
        onAdLoadWaitStarted.removeAll()
        onAdLoadWaitTick.removeAll()
        onAdLoadWaitFinished.removeAll()
        onShowRewardedVideo.removeAll()
        onFinish.removeAll()
    }

    private fun finishWait() {
        cancel()
        onAdLoadWaitFinished.dispatch()
    }

    companion object {
        const val WAIT_SECONDS = 10
    }
}

package yo.lib.mp.model.ad

import analytics.Analytics
import locale.Localizer
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import timer.Timer
import util.Threads

/**
 * Completes when the owner holds an unexpired ad or reports a load, and fails on a load error or
 * on timeout when timeoutMs is non-zero.
 */
class AppOpenAdLoadTask(
    private val owner: AppOpenAdOwner
) : RsTask() {
    /**
     * Timeout in milliseconds. Set to 0 to ignore the timeout.
     */
    var timeoutMs: Long = 0L

    private val timeoutTick = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            Threads.main().ensureThread()
            errorFinish(RsError("timeout", Localizer.translate("Error")))
            Analytics.log("app_open_timeout")
        }
    }

    private lateinit var timeoutTimer: Timer

    private fun onAdLoaded() {
        done()
    }

    private fun onAdLoadError(code: Int) {
        errorFinish(RsError("errorCode=$code"))
    }

    override fun doFinish(event: TaskEvent) {
        Threads.main().ensureThread()
        owner.onAdLoaded.remove(::onAdLoaded)
        owner.onAdLoadError.remove(::onAdLoadError)
        // The timer exists only when timeoutMs was non-zero at start, so the same check guards the
        // lateinit access.
        if (timeoutMs != 0L) {
            timeoutTimer.onTick.remove(timeoutTick)
            timeoutTimer.stop()
        }
    }

    override fun doStart() {
        Threads.main().ensureThread()
        // The timer starts before the cached-ad check, so an immediate done() still passes through
        // doFinish and stops it.
        if (this.timeoutMs != 0L) {
            timeoutTimer = Timer(timeoutMs, 1)
            timeoutTimer.onTick.add(timeoutTick)
            timeoutTimer.start()
        }
        if (owner.isLoadedUnexpired()) {
            done()
            return
        }
        owner.onAdLoaded.add(::onAdLoaded)
        owner.onAdLoadError.add(::onAdLoadError)
        // A load already in flight is joined through the listeners rather than restarted, since
        // load() rejects a second call.
        if (!owner.isLoading) {
            owner.load()
        }
    }
}

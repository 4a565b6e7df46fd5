/*
 * Runs one app-open ad load from an AppOpenAdOwner as a task. doStart finishes at once if the
 * owner already holds an unexpired ad; otherwise it subscribes to the owner's load signals and
 * starts a load unless one is running. A successful load calls done, while a load error or the
 * optional timer calls errorFinish. doFinish then removes the subscriptions and stops the timer.
 */
package yo.lib.mp.model.ad

import analytics.Analytics
import i18n.Localizer
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import time.Timer
import app.thread.Clock

class AppOpenAdLoadTask(
    private val owner: AppOpenAdOwner
) : RsTask() {
    /**
     * Timeout in milliseconds. Set to 0 to ignore the timeout.
     */
    var timeoutMs: Long = 0L

    private val timeoutTick = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            Clock.mainThread.checkThread()
            errorFinish(RsError("timeout", Localizer.translate("Error")))
            Analytics.logEvent("app_open_timeout")
        }
    }

    private lateinit var timeoutTimer: Timer

    private fun onAdLoaded(value: Any?) {
        done()
    }

    private fun onAdLoadError(code: Int) {
        errorFinish(RsError("error", "errorCode=$code"))
    }

    override fun doFinish(event: TaskEvent) {
        Clock.mainThread.checkThread()
        owner.onAdLoaded.remove(::onAdLoaded)
        owner.onAdLoadError.remove(::onAdLoadError)
        // This is the same test doStart uses to create the timer, so timeoutMs must not change
        // while the task runs, or the lateinit timer could be read before it was set.
        if (timeoutMs != 0L) {
            timeoutTimer.onTick.remove(timeoutTick)
            timeoutTimer.stop()
        }
    }

    override fun doStart() {
        Clock.mainThread.checkThread()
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
        if (!owner.isLoading) {
            owner.load()
        }
    }
}

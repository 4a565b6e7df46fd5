/*
 * Runs the time-swipe tutorial. Launch requires the tutorial atlas task; then, on the GL thread,
 * it registers a finish listener on the window's time-swipe controller and starts the controller.
 * When the controller reports back, the main thread may count a reminder. If the tutorial
 * finished, it also marks the tutorial complete and saves options, and in every case it dismisses
 * the guide. Dismissal removes the listener on the GL thread.
 */
package tutorial

import rs.core.event.EventListener
import app.logging.Logger.logInfo
import app.thread.Clock
import analytics.Analytics
import yo.core.options.GuideOptions
import yo.lib.mp.model.YoModel

class SwipeTutorialGuide(host: GuideController) : TimedGuide(host) {
    private val finishListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val controller = window.timeSwipeController
            logInfo(null, "onTimeSwipeTutorialFinish(), complete=" + controller.isFinished)
            Clock.mainThread.post {
                // A reminder is counted only in reminder mode, when the tutorial finished or the
                // status is 1.
                if (reminderMode && (controller.isFinished || controller.status == 1)) {
                    GuideOptions.timeSwipeReminderCount = GuideOptions.timeSwipeReminderCount + 1
                }
            }
            if (!controller.isFinished) {
                Clock.mainThread.post {
                    dismiss()
                }
            } else {
                Clock.mainThread.post {
                    if (reminderMode) {
                        Analytics.logEvent("screen_swipe_reminder_complete", null)
                    }
                    GuideOptions.timeSwipeTutorialComplete = true
                    YoModel.options.save()
                    dismiss()
                }
            }
        }
    }

    private fun registerFinishListener() {
        if (isDisposing) return

        val controller = window.timeSwipeController
        // The controller allows the tutorial only in reminder mode.
        controller.isTutorialAllowed = reminderMode
        controller.eventDispatcher.add(finishListener)
        controller.start()
    }

    /**
     * Set this before launch. It is read when the listener is registered and again when events
     * arrive.
     */
    var reminderMode = false

    override fun onLaunch() {
        if (window.tutorialAtlasTask == null) throw IllegalStateException("window.tutorialAtlasTask is null")
        if (reminderMode) {
            Analytics.logEvent("screen_swipe_reminder", null)
        }
        window.glThreadController.post { registerFinishListener() }
    }

    override fun doDismiss() {
        super.doDismiss()
        window.glThreadController.post { window.timeSwipeController.eventDispatcher.remove(finishListener) }
        Analytics.logEvent("tutorial_complete", null)
    }

    override fun doStart() {
        super.doStart()
        Analytics.logEvent("tutorial_begin", null)
    }
}

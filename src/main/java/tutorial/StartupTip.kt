/*
 * Shows a single swipe-tutorial tip at startup, gated by canShow. Only one instance is expected:
 * init logs an error if another is still registered, and onFinished clears the slot. onLaunch
 * posts to the GL thread to build a TutorialHudSwipeController in the mode set by setIndex, so
 * setIndex must run before launch. When that controller disposes, ReadyListener unsubscribes and
 * posts a dismiss to the Clock thread, and onFinished posts the controller's stop back to the GL
 * thread.
 */
package tutorial

import rs.core.MpLogger
import yo.core.options.AppPrefs
import rs.core.event.EventListener
import app.thread.Clock
import app.preload.AppWindow
import logging.Log

/**
 * Shows a tip at app launch after 15 sessions
 */
class StartupTip(host: GuideController) : TimedGuide(host) {
    /**
     * Created in attachTip and cleared in releaseTip, both run from tasks posted to the GL thread.
     */
    private var tip: TutorialHudSwipeController? = null
    private var index = 0


    private inner class ReadyListener() : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            checkReady(this@StartupTip)
        }

        private fun checkReady(tip: StartupTip) {
            val t = tip.tip ?: throw IllegalStateException("Required value was null.")
            // Removing itself first means a repeated dispose event cannot dismiss again.
            t.getDisposeEvent().remove(this)
            val t1 = Clock.threadController
            t1.post {
                // State may have changed between the dispose event and this posted task, so
                // disposal and active are checked here.
                if (tip.isDisposing) return@post
                if (!tip.active) return@post
                tip.dismiss()
            }
        }
    }

    private val readyListener = ReadyListener()

    private fun releaseTip() {
        tip?.stop()
        tip = null
    }

    private fun attachTip(appWindow: AppWindow) {
        // The guide may be dismissed before the posted attachTip runs, in which case no controller
        // is made.
        if (!active) return
        val t = TutorialHudSwipeController(appWindow)
        tip = t
        t.requestedMode(index)
        t.getDisposeEvent().add(readyListener)
        t.start()
    }

    override fun onLaunch() {
        val window = this.window
        window.glThreadController.post { attachTip(window) }
    }

    fun setIndex(x: Int) {
        this.index = x
    }

    override fun onFinished() {
        super.onFinished()
        val window = this.window
        window.glThreadController.post { releaseTip() }
        // Clearing the slot lets the next StartupTip be created without the init error.
        instance = null
    }

    companion object {
        // only one StartupTip instance is allowed
        private var instance: StartupTip? = null

        fun canShow(): Boolean {
            // do not show if a landscape was moved to storage and new landscape notifications are pending
            val prefs = AppPrefs
            if (prefs.isLandscapeMovedToStorage && prefs.isNewLandscapesNotificationPending) return false
            if (prefs.isAdsEnabled) return false
            if (prefs.isRemindRustoreSubUpgrade) return false
            // With no blocking prefs, a session count of 15 returns true and 14 returns false
            // unless MpLogger.rd is set.
            return yo.core.options.AppPrefs.activitySessionCount >= 15 || MpLogger.rd
        }
    }

    init {
        if (instance != null) {
            // A second instance is only logged, not rejected, and then replaces the stored one.
            Log.error(IllegalStateException("ourInstance is not null"))
        }
        instance = this
    }
}

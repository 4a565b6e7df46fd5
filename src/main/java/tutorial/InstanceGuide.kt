/*
 * Waits for an event from the window's inspector controller, then dismisses itself on the main
 * thread unless it is shown or being disposed. The listener is attached, and the controller
 * started, on the window's GL thread. The companion records the live guide and logs an error when
 * a second one is built before the first finishes.
 */
package tutorial

import rs.core.event.EventListener
import app.thread.Clock
import logging.Log

class InstanceGuide(host: GuideController) : TimedGuide(host) {
    init {
        if (instance != null) Log.error(IllegalStateException("ourInstance is not null"))
        instance = this
    }

    private val listener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isDisposing) return
            // The listener removes itself first, so a burst of events posts only one dismissal.
            window.inspectorController.events.remove(this)
            Clock.mainThread.post {
                if (this@InstanceGuide.shown) return@post
                if (this@InstanceGuide.isDisposing) return@post
                dismiss()
            }
        }
    }

    private fun attachListener() {
        if (isDisposing) return
        val controller = window.inspectorController
        controller.events.add(listener)
        controller.start()
    }

    override fun onLaunch() {
        window.glThreadController.post { attachListener() }
    }

    override fun onFinished() {
        // Removed on the window thread so it runs after any pending attachListener call.
        window.glThreadController.post { window.inspectorController.events.remove(listener) }
        super.onFinished()
        instance = null
    }

    companion object {
        private var instance: InstanceGuide? = null
    }
}

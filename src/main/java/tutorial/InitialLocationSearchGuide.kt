/*
 * Keeps the header location button in initial-search mode until a home location exists. doStart()
 * subscribes to location changes and, on the GL thread, puts the header's regular view into
 * initial search. timer3 ticks do the same whenever no button is held. The timer is stopped on
 * pause and reset on resume while no home is set. Any location change that leaves a home location
 * set dismisses the guide.
 */
package tutorial

import app.header.HeaderLocationButton
import logging.Log
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.p
import time.Timer
import yo.lib.mp.model.YoModel

class InitialLocationSearchGuide(host: GuideController) : Guide(host) {
    private var buttonController: HeaderLocationButton? = null
    private val timer3: Timer = Timer(5000, 1)
    override fun doStart() {
        val locationManager = YoModel.locationManager
        // Dismisses at once if a home already exists; active is already true here because start()
        // sets it before calling doStart().
        if (locationManager.getHomeInfo() != null) {
            Log.error(IllegalStateException("InitialLocationSearchGuide.doStart(), homeId is already selected"))
            dismiss()
            return
        }
        locationManager.onChange.add(myLocationListener)
        window.glThreadController.post {
            // The posted block can run after the guide has finished; isDisposing makes it do
            // nothing then.
            if (isDisposing) {
                return@post
            }
            if (this.buttonController != null) {
                throw RuntimeException("unexpected state, myButtonController != null")
            }
            val buttonController = checkNotNull(getTaskLoader().header.getRegularView())
            buttonController.enterInitialSearch()
            this.buttonController = buttonController
        }
    }

    override fun onFinished() {
    }

    override fun doDismiss() {
        YoModel.locationManager.onChange.remove(myLocationListener)

        if (timer3.isRunning) {
            timer3.stop()
        }
        window.glThreadController.post {
            if (isDisposing) {
                return@post
            }
            if (this.buttonController != null) {
                this.buttonController = null
            }
        }
    }

    override fun onPaused() {
        timer3.stop()
    }

    override fun onResumed() {
        if (YoModel.locationManager.getHomeInfo() == null) {
            // Restarts the countdown only while the home location is still unset.
            this.timer3.reset()
        }
    }

    private val myTimerListener: EventListener<Timer> = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            window.glThreadController.post {
                if (isDisposing) {
                    return@post
                }

                // A button already held is left alone, so a tick enters initial search only when
                // none is held.
                if (buttonController != null) {
                    return@post
                }

                val buttonController = checkNotNull(getTaskLoader().header.getRegularView())

                buttonController.enterInitialSearch()
                this@InitialLocationSearchGuide.buttonController = buttonController
            }
        }
    }

    /**
     * Must stay below myTimerListener, because property initializers and init blocks run in
     * declaration order; placed earlier, it would register a listener that is not yet initialized.
     */
    init {
        timer3.onTick.add(myTimerListener)
    }

    private fun onHomeSelected() {
        p("InitialLocaitonSearchGuide.onHomeSelected()")
        // Dismissed without markDone(), so shown stays false and the controller's follow-up swipe
        // guide can start.
        dismiss()
    }

    private val myLocationListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            if (YoModel.locationManager.getHomeInfo() != null) {
                onHomeSelected()
            }
        }
    }
}

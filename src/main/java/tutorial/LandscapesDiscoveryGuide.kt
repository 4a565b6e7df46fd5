/*
 * Points at the landscape button with a tooltip, then opens the landscape organizer. Launch starts
 * a 10-second timer and shows the tooltip on the GL thread. The tooltip's callback leads, through
 * the main thread, to stopping the timer and opening the organizer with scroll and hint extras. A
 * timeout closes the tooltip, or dismisses the guide if no tooltip exists. A long enough stay
 * counts an impression for later launch checks.
 */
package tutorial

import app.header.TooltipGuide
import i18n.Localizer
import rs.core.event.EventListener
import rs.core.event.EventSignal
import app.logging.Logger.logInfo
import app.thread.Clock
import util.Interpolator
import analytics.Analytics
import yo.core.options.GuideOptions
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapesDiscoveryGuide(host: GuideController) : TimedGuide(host) {
    val finishedEvent = EventSignal()

    var organizerVisible = false

    var organizerMode = 2

    private var organizer: TooltipGuide? = null

    var scrollToMiddle = false

    var galleryAndCameraHint = false

    var title: String? = Localizer.translate("Landscape collection")

    var scrollTarget: String? = null

    /**
     * The listener detaches itself on its first event. Action 1 marks the organizer visible and
     * posts a dismissal; any other action only clears the flag.
     */
    private val organizerListener: EventListener<TooltipGuide.ButtonGuideEvent> = object : EventListener<TooltipGuide.ButtonGuideEvent> {
        override fun onEvent(value: TooltipGuide.ButtonGuideEvent) {
            onOrganizerValue(value)
        }

        fun onOrganizerValue(event: TooltipGuide.ButtonGuideEvent) {
            event.controller.events.remove(this)
            organizerVisible = event.action == 1
            if (organizerVisible) {
                Clock.mainThread.post { if (isDisposing) return@post else dismiss() }
            }
        }
    }

    /**
     * This runs on the GL thread after a timeout. It closes the tooltip when one exists; otherwise
     * it dismisses the guide on the main thread.
     */
    private fun dismissOrRetry() {
        if (isDisposing) return
        val current = organizer
        if (current != null) {
            current.close()
        } else {
            Clock.mainThread.post { finishGuide() }
        }
    }

    private fun finishGuide() {
        dismiss()
    }

    private fun showOrganizer() {
        val loader = getTaskLoader()
        val result = TooltipGuide(loader.landscapeButton) { onOrganizerShown() }
        result.setLabelText(title ?: "")
        result.dismissMode = organizerMode
        result.events.add(organizerListener)
        result.show()
        organizer = result

    }

    private fun onOrganizerShown() {
        Clock.mainThread.post { onReadyToShow() }
    }

    /**
     * The timer stops only here, so a timeout before this point still closes the tooltip. A
     * disposing guide or a stopped window is dismissed instead of opening the organizer.
     */
    private fun onReadyToShow() {
        if (isDisposing) {
            dismiss()
            return
        }
        stopTimer()
        if (window.isStopped) {
            dismiss()
            return
        }

        openLandscapeDiscovery()
    }

    private fun openLandscapeDiscovery() {
        // Scroll-to-middle is always sent. The scroll target and the gallery-and-camera flag are
        // added only when set.
        val extra = HashMap<String, Any>()
        val scrollTarget = this.scrollTarget
        if (scrollTarget != null) {
            extra["extra_scroll_to_landscape"] = scrollTarget
        }
        extra["extra_scroll_to_middle"] = scrollToMiddle
        if (galleryAndCameraHint) {
            extra["extra_gallery_and_camera_buttons_discovery"] = true
        }
        finishedEvent.dispatch(this)
        Analytics.logEvent("action", kotlin.collections.hashMapOf(
            "name" to "landscape_discovery_guide_open_landscape"
        ))
        window.openLandscapeOrganizer(null, extra, ::onLandscapeOrganizerFinish)
    }

    private fun showOrganizerIfNeeded() {
        if (isDisposing) return
        showOrganizer()
    }

    /**
     * The organizer is marked visible only when the hint was requested and the result reports the
     * discovery. The guide is dismissed if it is still active.
     */
    private fun onLandscapeOrganizerFinish(result: LandscapeOrganizerResult) {
        val isGalleryAndCameraButtonsDiscovery = result.isGalleryAndCameraButtonsDiscovery
        if (galleryAndCameraHint && isGalleryAndCameraButtonsDiscovery) {
            organizerVisible = true
        }
        if (active) {
            dismiss()
        }
    }

    override fun onLaunch() {
        logInfo(null, "LandscapesDiscoveryGuide.launch()")
        restartTimer(10000L)
        window.glThreadController.post { showOrganizerIfNeeded() }
    }

    override fun doTimeout() {
        window.glThreadController.post { dismissOrRetry() }
    }

    /**
     * Increase launch counter on dismiss
     */
    override fun doDismiss() {
        super.doDismiss()

        // An impression needs a launch followed by more than 5000 ms, so a guide dismissed within
        // five seconds is not counted.
        val isImpression = isLaunched() && time.Clock.now() - getLaunchTime() > 5000L

        if (isImpression) {
            GuideOptions.landscapeDiscoveryLaunchCount = GuideOptions.landscapeDiscoveryLaunchCount + 1
        }
    }

    companion object {
        /**
         * Completion or disabling returns false without counting. Each read that the launch check
         * declines increments the stored count, so reading this property has a side effect.
         */
        val canShowGuide: Boolean
            get() {
                if (GuideOptions.isLandscapeDiscoveryComplete() || GuideOptions.isLandscapeDiscoveryDisabled()) return false
                if (Interpolator.shouldLaunch(GuideOptions.landscapeDiscoveryLaunchCount)) {
                    return true
                }
                GuideOptions.landscapeDiscoveryLaunchCount = GuideOptions.landscapeDiscoveryLaunchCount + 1
                return false
            }
    }
}

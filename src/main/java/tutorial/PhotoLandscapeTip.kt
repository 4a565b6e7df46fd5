/*
 * Runs a two-step prompt for adding the user's own photo as a landscape. On launch it logs an
 * analytics event, writes -1 to the "photoLandscape" pref and shows a dialog with Add, Remind Me
 * Later and a remind checkbox. Add starts a LandscapesDiscoveryGuide whose finished event comes
 * back through onDismissed, while Remind Me Later goes straight to skip. The checkbox keeps
 * remindMe current, and tooltip is non-null only from showTooltip until that guide finishes.
 */
package tutorial

import analytics.Analytics
import i18n.Localizer
import rs.core.event.EventListener
import rs.core.log
import yo.core.options.AppPrefs
import app.thread.Clock
import dialog.PromptBuilder

// Prompts the user to add their own photo as a landscape
class PhotoLandscapeTip(host: GuideController) : TimedGuide(host) {
    /**
     * Follows the dialog checkbox and is read only by skip, so it holds the last checked state
     * when Remind Me Later is pressed.
     */
    private var remindMe = false
    /**
     * onDismissed throws if this is null, so the finished event must only arrive after showTooltip
     * has stored the guide.
     */
    private var tooltip: LandscapesDiscoveryGuide? = null
    private val dismissListener = RemindListener()

    inner class RemindListener: EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The event value must be a Guide or the cast throws ClassCastException.
            onDismissed(value as Guide)
        }
    }

    private fun onDismissed(value: Guide) {
        val h = tooltip ?: throw IllegalStateException("Required value was null.")
        log("cancelled=${h.shown}")
        // Only a guide that reports shown goes through skip; otherwise this guide is just
        // dismissed below.
        if (h.shown) {
            skip()
        }
        tooltip = null
        // skip may already have dismissed, so the active check stops a second dismiss.
        if (active) dismiss()
    }

    private fun skip() {
        log("skipped, remindMe=${remindMe}")
        val prefs = AppPrefs
        // When the photo tip is already marked shown this returns early, leaving the pref
        // unchanged and the guide undismissed.
        if (prefs.isPhotoTipShown()) return
        if (remindMe) {
            // Overwrites the -1 written in onLaunch, but only when the remind box was checked.
            prefs.setLongPref("photoLandscape", 2L)
        }
        if (active) dismiss()
    }

    private fun showPrompt() {
        val builder = window.nativeUi.getDialogs().createPromptBuilder()
        builder.setTitle(Localizer.translate("Add your photo to YoWindow"))
        builder.setPositiveButton(Localizer.translate("Add"))
        builder.setImageName("eiffel_tower")
        builder.setCancelable(true)
        builder.setRemindVisible(true)
        builder.setNegativeButton(Localizer.translate("Remind Me Later"))
        builder.setOnPositive { onAddPhoto() }
        builder.setOnCheckedChanged { onRemindChanged(builder) }
        builder.setOnNegative { onRemindLater() }
        builder.show()
    }

    private fun onAddPhoto() {
        showTooltip()
    }

    private fun onRemindChanged(builder: PromptBuilder) {
        remindMe = builder.isRemindChecked()
    }

    private fun onRemindLater() {
        skip()
    }

    private fun showTooltip() {
        Analytics.logEvent("photo_landscape_button_discovery", null)
        val t = LandscapesDiscoveryGuide(myHost)
        t.organizerVisible = true
        t.title = Localizer.translate("Add your photo to YoWindow")
        t.galleryAndCameraHint = true
        t.organizerMode = 2
        // addOnce means each discovery guide reports its finish to this tip at most once.
        t.finishedEvent.addOnce(dismissListener)
        tooltip = t
        t.start()
    }

    override fun onLaunch() {
        val t = Clock.threadController
        t.checkThread()
        Analytics.logEvent("photo_landscape_guide_launch", null)
        AppPrefs.setLongPref("photoLandscape", -1L)
        showPrompt()
    }
}

/*
 * Creates the radar screen's banner only after the fragment view has completed a layout pass, then
 * copies orientation and window-stopped state from RadarFragment, starts the banner and hands it
 * back to the fragment.
 */
package app.radar.fragment

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import yo.app.view.ads.AndroidBannerController

internal class BannerLayoutListener(private val view: View, private val fragment: RadarFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Unregisters first, so the banner is built once even though global layout fires
        // repeatedly.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val context = fragment.requireContext()

        val controller = AndroidBannerController("", context, view)
        controller.setPortraitOrientation(fragment.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
        controller.setWindowStopped(fragment.windowStopped)
        controller.start()

        fragment.setBannerController(controller)
    }
}

/*
 * Shows a native ad dialog when the user is about to leave the app, built on
 * AndroidNativePopupAdController with the exit dialog layout and its frame placeholder. start
 * checks license, platform, debug options and a remote-config launch threshold. If the user
 * qualifies, it marks the controller active and arms a timer whose tick loads the native splash
 * ad. doBuildDialog wires the dialog's buttons to finish or to the store. finish clears the
 * placeholder, destroys the ad view, dismisses the dialog and finishes the activity. dispose stops
 * the timer if it is still running.
 */
package yo.app.view.ads

import app.ui2.MainFragment
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import i18n.Localizer
import platform.Platform
import rs.core.event.EventListener
import app.subscription.StoreLauncher
import time.Timer
import yo.app.R
import yo.core.options.AdOptions
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.options.DebugOptions

class ExitAdController(fragment: MainFragment) : AndroidNativePopupAdController(fragment, R.layout.exit_ad_dialog_layout, R.id.frame_placeholder) {
    /**
     * Armed by start with a one-time tick listener that triggers the preload.
     */
    private var preloadTimer = Timer(2000L, 1)

    init {
        isDialogCancellable = true
    }

    /** The exit ad is on: start found the user eligible and preloads its ad. */
    var isActive = false
        private set

    override fun dispose() {
        super.dispose()
        if (preloadTimer.isRunning) {
            preloadTimer.stop()
        }
    }

    override fun doBackPressed() {
        // isBackClosing comes from the base controller; while it is false a back press does
        // nothing here.
        if (isBackClosing) {
            finish()
        }
    }

    private fun finish() {
        // The activity is read before teardown so it can still be finished afterwards; if the
        // fragment is detached it is null and only the dialog closes.
        val activity = fragment.activity
        isFinishing = true
        dialog?.findViewById<ViewGroup>(R.id.frame_placeholder)?.removeAllViews()
        destroyNativeAdView()
        dialog?.dismiss()
        activity?.finish()
    }

    override fun doBuildDialog(dialogView: View): AlertDialog.Builder {
        val isLaunchCountSmall = YoModel.remoteConfig.getBoolean("exit_ad_show_again_checkbox")
        // if the user has fewer launches than the configured threshold, the option will be hidden
        val hideCheckBox = YoModel.remoteConfig.getLongParameter("exit_ad_hide_checkbox_launch_count")
        // hide is true when the session count is below the threshold or the
        // exit_ad_show_again_checkbox flag is on; e.g. a threshold of 5 with 3 sessions hides the
        // button even with the flag off.
        val hide = AppPrefs.activitySessionCount < hideCheckBox || isLaunchCountSmall
        val activity = fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)
        // Tapping the image stub leaves the app, the same as the tap-again button.
        dialogView.findViewById<ImageView>(yo.app.R.id.image_stub).setOnClickListener { finish() }
        val removeAdsButton = dialogView.findViewById<Button>(R.id.remove_ads)
        removeAdsButton.text = Localizer.translate("Remove ads")
        removeAdsButton.visibility = if (hide) View.GONE else View.VISIBLE
        if (!hide) {
            removeAdsButton.setOnClickListener {
                // Only the dialog is dismissed and finish() is not called, so the activity keeps
                // running.
                StoreLauncher.openStoreForResult(activity, 0, 23)
                dialog?.dismiss()
            }
        }

        val tapAgainToExit = dialogView.findViewById<Button>(R.id.tap_again_to_exit)
        tapAgainToExit.text = Localizer.translate("Tap again to exit")
        tapAgainToExit.setOnClickListener { finish() }
        return builder
    }

    fun start() {
        val model = YoModel
        val licenseManager = model.licenseManager
        val isLaunchCountSmall = YoModel.remoteConfig.getLongParameter("exit_ad_minimal_launch_count")
        // Every condition must hold: free or temporarily unlimited user, a platform with ads, no
        // trial, splash ads not disabled in debug options, and the exit ad enabled.
        val unlimitedUser  = (licenseManager.isFree || YoModel.billingModel.isTemporaryUnlimitedUser) && Platform.hasAds() &&
                !licenseManager.isTrial && !DebugOptions.isSplashAdsDisabled && AdOptions.isExitAdEnabled()
        // The comparison is strict: with a threshold of 3, two sessions disable the ad and three
        // do not.
        val disableDueToLowNumberOfLaunches = AppPrefs.activitySessionCount < isLaunchCountSmall
        val nativeSplashAdOwner = model.ad.nativeSplashOwner as NativeSplashAdOwner
        if (!unlimitedUser || disableDueToLowNumberOfLaunches) {
            return
        }

        isActive = true
        // When the tick arrives, the ad loads only if the owner is neither loading nor loaded, so
        // a load already under way is not duplicated.
        preloadTimer.onTick.addOnce(object : EventListener<Timer> {
            override fun onEvent(value: Timer) {
                if (!nativeSplashAdOwner.isLoading && !nativeSplashAdOwner.isLoaded) {
                    loadAd()
                }
            }
        })
        preloadTimer.start()
    }
}

/*
 * Acts on an Intent opened from a notification. It logs the id extra, then picks one action in
 * priority order: a newer app version announced by versionCode, then a landscape extra, then the
 * id values "photoLandscape", "sale", "easterEggHunt" and "url". Each match shows a guide or tip
 * through the window's AndroidGuideController, or opens a browser, and then returns. Any other id,
 * or no id, ends after the logging.
 */
package app.ui2

import analytics.Analytics
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import device.Device
import i18n.Localizer
import logging.Log
import tutorial.EggHuntWelcomeScreen
import tutorial.MenuGuide
import tutorial.PhotoLandscapeTip
import yo.activity.guide.AndroidGuideController
import yo.lib.mp.model.YoModel

class NotificationIntentHandler(private val mobileFragment: MainFragment) {
    fun handleIntent(intent: Intent) {
        val title = intent.getStringExtra(NotificationExtras.TITLE_KEY)
        val message = intent.getStringExtra(NotificationExtras.MESSAGE_KEY)
        val id = intent.getStringExtra(NotificationExtras.ID_KEY)
        val analyticsEventParameters = HashMap<String, String?>()
        analyticsEventParameters["id"] = id
        Analytics.logEvent("notifications", analyticsEventParameters)
        var versionCode = -1
        try {
            // A missing extra gives -1. A non-numeric one is logged and leaves -1, which turns off
            // the version check.
            versionCode = intent.getStringExtra("versionCode")?.toInt() ?: -1
        } catch (e: NumberFormatException) {
            Log.error(e)
        }
        var isNewVersion = false
        if (versionCode != -1) {
            val activity = mobileFragment.requireActivity()
            // With version 120 installed and an extra of "125", the new-version guide is shown
            // with the title and all other extras are ignored.
            isNewVersion = Device.getAppVersionCode() < versionCode
        }

        // The cast throws a ClassCastException if the window's guide controller is not an
        // AndroidGuideController.
        val guideController = mobileFragment.win.guideController as AndroidGuideController
        if (isNewVersion) {
            guideController.showNewVersionGuide(title)
            return
        }
        val landscapeId = intent.getStringExtra("landscape")
        if (landscapeId != null) {
            guideController.showLandscapeGuide(title, message, landscapeId)
            return
        }
        if (id == null) {
            return
        }
        if (id == "photoLandscape") {
            val tip = PhotoLandscapeTip(guideController)
            tip.launchOnStart = true
            tip.start()
            return
        }
        val licenseManager = YoModel.licenseManager
        if (id == "sale") {
            // The sale guide appears only for free users who have not tried the introductory
            // subscription; anyone else gets nothing.
            if (licenseManager.isFree && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
                val skuGuide = MenuGuide(guideController)
                skuGuide.launchOnStart = true
                skuGuide.start()
            }
            return
        }
        if (id == "easterEggHunt") {
            val screen = EggHuntWelcomeScreen(guideController)
            screen.launchOnStart = true
            screen.start()
            return
        }
        // Only the "url" id reaches here, and it also needs a "url" extra to do anything.
        if (id != "url") {
            return
        }
        val url = intent.getStringExtra("url")
        if (url == null) {
            return
        }
        val context = mobileFragment.requireActivity()
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // With no app to handle the URL, a translated "Error" toast is shown; any other exception
        // is only logged.
        try {
            context.startActivity(browserIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (t: Exception) {
            Log.error(t)
        }
    }
}

/*
 * Builds and starts Android intents that take the user to a store page to buy a subscription or
 * the unlimited version. getSubscriptionIntent chooses the target: a plain VIEW intent for the
 * product page URL when YoModel.licenseManager.isSubscriptionPowered is false, otherwise a
 * RuStoreIntents intent. The for-result openers launch that intent and, on
 * ActivityNotFoundException, log it and start the Play Store listing with the same request code.
 * The URL openers go through startStoreUrl, which tries the given URL, then the Play Store
 * listing, then a toast. No state is kept between calls.
 */
package app.subscription

import analytics.Analytics
import logging.Log
import store.RuStoreIntents
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException
import android.widget.Toast
import androidx.fragment.app.Fragment
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

object StoreLauncher {
    /**
     * The result depends only on the license manager flag at call time; type is ignored in the
     * unpowered branch, where every type opens the same product page.
     */
    @JvmStatic
    fun getSubscriptionIntent(context: Context, type: Int): Intent {
        if (!YoModel.licenseManager.isSubscriptionPowered) {
            return createUnlimitedStoreIntent()
        }
        return getStoreIntent(context, type)
    }

    private fun createUnlimitedStoreIntent(): Intent {
        return createViewIntent(StoreUtil.getProductPageUrl())
    }

    private fun createViewIntent(url: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        // A context that is not an Activity can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK, and startStoreUrl passes any Context here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(url)
        return intent
    }

    /**
     * The result comes back to activity's onActivityResult under requestType; when no app handles
     * the subscription intent, the Play Store listing is started with that same code.
     */
    @JvmStatic
    fun openStoreForResult(activity: Activity, type: Int, requestType: Int) {
        val intent = getSubscriptionIntent(activity, type)
        try {
            activity.startActivityForResult(intent, requestType)
        } catch (t: ActivityNotFoundException) {
            Log.error(t)
            // Fall back to the Play Store listing
            val uri = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
            val intent2 = Intent(Intent.ACTION_VIEW)
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent2.data = Uri.parse(uri)
            activity.startActivityForResult(intent2, requestType)
        }
    }

    /**
     * Same flow as openStoreForResult but the result goes to the fragment; requireContext throws
     * if the fragment is not attached, before any intent is built.
     */
    @JvmStatic
    fun openStoreForFragmentResult(fragment: Fragment, type: Int, requestCode: Int) {
        val context = fragment.requireContext()
        val intent = getSubscriptionIntent(context, type)
        try {
            fragment.startActivityForResult(intent, requestCode)
        } catch (t: ActivityNotFoundException) {
            Log.error(t)
            // Fall back to the Play Store listing
            val uri = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
            val intent2 = Intent(Intent.ACTION_VIEW)
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent2.data = Uri.parse(uri)
            fragment.startActivityForResult(intent2, requestCode)
        }
    }

    /**
     * With subscriptions powered, RuStoreIntents is called with type 0 and prepurchase value 1,
     * openFree passed through, and an AndroidRuntimeException from the launch is only logged;
     * otherwise the product page opens through openUnlimitedStorePage.
     */
    @JvmStatic
    fun openUnlimitedStore(context: Context, openFree: Boolean) {
        if (YoModel.licenseManager.isSubscriptionPowered) {
            val PREPURCHASE_TYPE = 1
            val intent = RuStoreIntents.getStoreIntent(context, 0, PREPURCHASE_TYPE, openFree)
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                Log.error(e)
            }
            return
        } else {
            StoreLauncher.openUnlimitedStorePage(context)
        }
    }

    @JvmStatic
    fun openPlayStore(context: Context) {
        startStoreUrl(context, "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
    }

    @JvmStatic
    fun openUnlimitedStorePage(context: Context) {
        startStoreUrl(context, StoreUtil.getProductPageUrl())
    }

    /**
     * Fallback order is the given URL, then the Play Store listing, then a short toast, so nothing
     * is thrown to the caller on a missing store app.
     */
    private fun startStoreUrl(context: Context, url: String) {
        val intent = createViewIntent(url)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val uri = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
                val intent2 = Intent(Intent.ACTION_VIEW)
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent2.data = Uri.parse(uri)
                context.startActivity(intent2)
            } catch (e2: ActivityNotFoundException) {
                Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show()
            }
        }
        // Runs whichever branch above was taken, including when only the toast appeared, so it
        // counts taps rather than successful launches.
        Analytics.logEvent("click_open_unlimited_in_store", null)
    }

    /**
     * Fixes the other RuStoreIntents arguments to 0 and false; openUnlimitedStore makes the same
     * call with type 0, value 1 and its own flag.
     */
    fun getStoreIntent(context: Context, type: Int): Intent {
        return RuStoreIntents.getStoreIntent(context, type, 0, false)
    }

    /** The purchase screen of [type], its result to [requestType]. */
    fun open(activity: Activity, type: Int, requestType: Int) = openStoreForResult(activity, type, requestType)

    /** The purchase screen on a TV. */
    fun openTv(activity: Activity) = activity.startActivity(getSubscriptionIntent(activity, 0))
}

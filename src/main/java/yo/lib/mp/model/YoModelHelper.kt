package yo.lib.mp.model

import android.app.Activity
import android.content.Intent
import android.net.Uri

object YoModelHelper {
    /** Opens the app's page in its store, where the user rates or updates it. */
    fun openStoreRatePage(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getProductPageUrl())))
    }
}

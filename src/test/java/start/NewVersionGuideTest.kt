/*
 * Starts the main activity as a tapped version notification would and clicks the panel's button.
 * The activity that the click starts is read back from Robolectric's record of started intents and
 * compared with the product page URL that StoreUtil gives.
 */
package start

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.StoreUtil

/** A notification tap that tells of a new version. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class NewVersionGuideTest {
    /** A notification naming a newer build shows the new-version panel; its Update button opens the program's store page. */
    @Test
    fun newVersionNotificationOpensTheStorePage() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        // The versionCode is passed as a string extra, and its large value makes the named build
        // newer than the running one, which the panel needs in order to show.
        val tap = Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification").putExtra("id", "version")
            .putExtra("versionCode", "999999").putExtra("title", "New")
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        device.mainWindow(activity)

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button).performClick()
        // nextStartedActivity takes the recorded intent off the record; if the click started
        // nothing it is null, and the action check fails on it.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(StoreUtil.getProductPageUrl()), opened.data)
    }
}

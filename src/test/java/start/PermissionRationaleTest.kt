/*
 * Checks that the system's permission-usage intent for the location group resolves to the
 * rationale activity, then starts that activity and waits until its texts are filled before
 * checking their wording. Resolution is asserted before the activity is built, so a manifest
 * filter that no longer matches fails on the activity name rather than on a missing view.
 */
package start

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.permission.LocationPermissionRationaleActivity
import yo.app.R

/** The system's "why location" intent opens the rationale screen, which waits for the host's load. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class PermissionRationaleTest {
    @Test
    fun systemIntentShowsTheLocationRationale() {
        val context = RuntimeEnvironment.getApplication()
        val device = Device(context, null)
        // setPackage limits resolution to this app, so another installed app answering the same
        // action cannot be the one resolved.
        val intent = Intent("android.intent.action.VIEW_PERMISSION_USAGE").setPackage(context.packageName)
            .putExtra("android.intent.extra.PERMISSION_GROUP_NAME", "android.permission-group.LOCATION")
        val target = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(LocationPermissionRationaleActivity::class.java.name, target.name)
        val activity = Robolectric.buildActivity(LocationPermissionRationaleActivity::class.java, intent).setup().get()
        // text1 is empty until the load ends, so its wording is read only after this wait, which
        // runs the looper up to 20 seconds.
        device.run(20) { activity.findViewById<TextView>(R.id.text1).text.isNotEmpty() }
        assertTrue(activity.findViewById<TextView>(R.id.text1).text.contains("weather forecast"))
        assertTrue(activity.findViewById<TextView>(R.id.text2).text.contains("location"))
    }
}

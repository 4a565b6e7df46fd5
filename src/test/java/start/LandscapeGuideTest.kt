/*
 * Starts the main activity as a tapped landscape notification would, with origin, id, landscape
 * and title extras, and checks the panel the notification brings up. A click on the panel's button
 * is then followed until the main window's landscape becomes the valley.
 */
package start

import android.content.Intent
import android.view.View
import android.widget.TextView
import landscape.effects.ValleyLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.app.R

/** A notification tap that offers a landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class LandscapeGuideTest {
    /** The tapped notification's landscape is offered in the guide's panel; its Open button opens the landscape. */
    @Test
    fun landscapeNotificationOpensItsLandscape() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        // The id extra picks the kind of notification, as the "sale", "url" and "version" ids do
        // in the sibling tests, and the landscape extra names the landscape offered.
        val tap = Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification").putExtra("id", "landscape")
            .putExtra("landscape", "com.yowindow.valley").putExtra("title", "Valley")
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        val win = device.mainWindow(activity)

        // The latest dialog is taken to be the guide's panel, and its title must carry the
        // notification's title extra.
        val panel = ShadowDialog.getLatestDialog()
        assertTrue(panel.isShowing)
        assertEquals("Valley", panel.findViewById<TextView>(R.id.title).text.toString())
        panel.findViewById<View>(R.id.button).performClick()
        // Opening a landscape takes steps, so the test waits for the swap and then asserts it,
        // because the wait can end without the swap having happened; by then the panel must be
        // closed.
        device.run(30) { win.glView.landscape is ValleyLandscape }
        assertTrue(win.glView.landscape is ValleyLandscape)
        assertFalse(panel.isShowing)
    }
}

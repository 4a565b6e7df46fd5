/*
 * Opens the main screen's overflow menu, picks Share, and checks the activity it starts: a chooser
 * wrapping an ACTION_SEND of a JPEG whose stream URI comes from the app's file provider.
 */
package start

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity

/** Share, from the overflow menu of the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class ShareTest {
    /** Share sends a screenshot of the window, as a JPEG from the app's file provider, through a chooser. */
    @Test
    fun shareSendsAScreenshotThroughAChooser() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        device.openMenu(activity, device.mainWindow(activity))

        device.clickMenuItem("Share")
        // Peeking leaves the started intent in the queue, so the next line can still take it.
        device.run(8) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The send intent travels as the chooser's EXTRA_INTENT; the non-null assertion fails the
        // test at once if it is missing.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://yo.free.fileprovider/"))
    }
}

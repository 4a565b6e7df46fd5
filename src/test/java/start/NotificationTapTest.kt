package start

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity

/** A notification tap as the system delivers it: the launcher intent with the notification's extras. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class NotificationTapTest {
    /** Once the main window has preloaded, a tapped "url" notification opens its link. */
    @Test
    fun tappedUrlNotificationOpensItsLink() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val tap = Intent(Intent.ACTION_MAIN)
            .putExtra("origin", "firebase-notification").putExtra("id", "url").putExtra("url", "http://example.org/news")
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        device.mainWindow(activity)

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("http://example.org/news"), opened.data)
    }
}

package start

import android.content.Intent
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import app.header.ScreenHeader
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

/** J4 and J6, from the header's menu button of the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class OverflowMenuTest {
    /** J4, J6: the menu button opens the overflow menu; its Share item shares a screenshot of the window through a chooser. */
    @Test
    fun menuOpensAndShareSendsAScreenshot() {
        val app = RuntimeEnvironment.getApplication()
        val device = Device(app, 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        val header = Device.find(win.glView.stage2) { it is ScreenHeader } as ScreenHeader

        device.tap(activity, header.secondaryButton)
        val popup: PopupWindow = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        val list = Device.findView(popup.contentView) { it is ListView } as ListView
        val items = (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
        assertTrue(items.containsAll(listOf("Share", "Settings")))

        val share = items.indexOf("Share")
        list.performItemClick(list.adapter.getView(share, null, list), share, list.adapter.getItemId(share))
        device.run(8) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://yo.free.fileprovider/"))
    }
}

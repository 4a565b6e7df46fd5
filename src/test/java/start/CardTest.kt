/*
 * Walks from the main window's menu to the landscape organizer and long-presses the valley tile to
 * open its card. The card's share item is clicked twice, its cover, caption and comments section
 * are checked, and its action button finishes it. Both activities are started for a result, so the
 * card's result is handed back to the organizer by hand. The organizer must then finish with
 * RESULT_OK and the valley's id.
 */
package start

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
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
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.card.LandscapeCardActivity

/** From the organizer (the menu's Landscapes item): a long press opens a landscape's card. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class CardTest {
    /** The valley's card shows its cover and its comments (a share tapped twice while the first waits is one share); Open ends card and organizer with the valley chosen. */
    @Test
    fun cardOpensWithCoverAndComments() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        device.openMenu(main, device.mainWindow(main))
        device.clickMenuItem("Landscapes")
        // The menu starts the organizer for a result, so the intent comes from
        // nextStartedActivityForResult and the organizer is built from it.
        val organizerIntent = shadowOf(main).nextStartedActivityForResult.intent
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, organizerIntent).setup().get()
        // The valley tile is matched by a content description equal to its landscape id. The test
        // waits up to 30 run steps for the organizer to list it.
        device.run(30) { Device.findView(organizer.window.decorView) { it.contentDescription == "com.yowindow.valley" } != null }
        Device.findView(organizer.window.decorView) { it.contentDescription == "com.yowindow.valley" }!!.performLongClick()

        // The card is also started for a result, and the same started record is used below to
        // route the card's result back.
        val started = shadowOf(organizer).nextStartedActivityForResult
        assertEquals(LandscapeCardActivity::class.java.name, started.intent.component?.className)
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started.intent).setup().get()
        // Share, tapped twice while the first waits for the cover: the second is ignored.
        shadowOf(card).clickMenuItem(16)
        // The item id repeated here is the one the card handles as Share; the second click comes
        // before the cover has loaded.
        shadowOf(card).clickMenuItem(16)
        val root = card.window.decorView
        // A lambda rather than a value, because the cover's drawable is set only later and each
        // call has to search again.
        val cover = { Device.findView(root) { it.id == R.id.landscape_cover && (it as ImageView).drawable != null } }
        device.run(30) { cover() != null }
        assertTrue(cover() != null)
        assertEquals("Valley", root.findViewById<TextView>(R.id.caption).text.toString())
        assertTrue(Device.findView(root) { it is TextView && it.text == "Comments" } != null)
        assertTrue(root.findViewById<android.view.View>(R.id.editor) != null)

        root.findViewById<android.view.View>(R.id.action_button).performClick()
        assertTrue(card.isFinishing)
        // Robolectric does not deliver results between activities on its own, so the card's result
        // code and intent are passed to the organizer here.
        shadowOf(organizer).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        assertTrue(organizer.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).resultCode)
        assertEquals("com.yowindow.valley", shadowOf(organizer).resultIntent.getStringExtra("landscapeId"))
    }
}

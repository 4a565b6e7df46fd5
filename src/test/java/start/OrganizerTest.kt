/*
 * Walks from the main window's overflow menu into the landscape organizer and back again.
 * Robolectric only records the intent that the main activity starts for a result, so the organizer
 * is built by hand from that intent. Its items are found by content description, which is the id
 * for a built-in landscape and a URL for one from the server. After a locked item's dialog leads
 * to the subscription picker, choosing the valley finishes the organizer with RESULT_OK. That
 * result is handed back to the main activity, which must then switch its landscape.
 */
package start

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import landscape.effects.ValleyLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel

/** The landscape organizer, from the overflow menu's Landscapes item. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class OrganizerTest {
    /**
     * The organizer lists the built-in landscapes and the showcase's categories (from the landscape
     * server stand-in); a premium landscape stays locked for the free licence and asks for the full
     * version (the subscription picker); the valley, chosen, ends the organizer and the main window opens it.
     */
    @Test
    fun organizerListsLocksAndOpensALandscape() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(main)
        device.openMenu(main, win)
        device.clickMenuItem("Landscapes")
        // Taking the recorded intent checks that Landscapes starts the organizer for a result,
        // which the final hand-back of the result relies on.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(LandscapeOrganizerActivity::class.java.name, started.intent.component?.className)
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, started.intent).setup().get()
        val item = { id: String -> Device.findView(organizer.window.decorView) { it.contentDescription == id } }
        // The server item's description is its URL on the local host. The port is taken from the
        // landscape base URL so that it matches whatever port the run serves on, and the path
        // /l/712 names the item used as the locked landscape.
        val glacier = "http://127.0.0.1:" + java.net.URI(yo.lib.mp.model.landscape.LandscapeServer.getLandscapeBaseUrl()).port + "/l/712"
        device.run(30) { item(glacier) != null }

        assertTrue(item("com.yowindow.village") != null)
        item(glacier)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The picker is started from the organizer, not from the main activity, and the organizer
        // must still be open afterwards.
        device.run(5) { shadowOf(organizer).peekNextStartedActivityForResult() != null }
        assertEquals(yo.activity.subscription.SubscriptionActivity::class.java.name, shadowOf(organizer).nextStartedActivityForResult.intent.component?.className)
        assertTrue(!organizer.isFinishing)

        item("com.yowindow.valley")!!.performClick()
        assertTrue(organizer.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).resultCode)
        // Robolectric does not pass results between activities, so the organizer's result code and
        // intent are delivered to the main activity by hand, together with the original request
        // intent.
        shadowOf(main).receiveResult(started.intent, shadowOf(organizer).resultCode, shadowOf(organizer).resultIntent)
        device.run(30) { win.glView.landscape is ValleyLandscape }
        assertTrue(win.glView.landscape is ValleyLandscape)
        assertEquals("com.yowindow.valley", YoModel.landscapeManager.selectedLandscapeId)
    }
}

package start

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import photo.FolderPhotoLandscape
import photo.PhotoLandscapeView
import village.VillageLandscape
import yo.activity.MainActivity
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File

/** A landscape that is not built in is downloaded from the landscape server and opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = yo.host.YoWindowApplication::class)
class DownloadLandscapeTest {
    /** The server's landscape is downloaded into the cache and opens with its manifest and sky mask; an id no builder or server knows ends in the loader's own error. */
    @Test
    fun serverLandscapeIsDownloadedAndOpens() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        val id = LandscapeServer.resolvePhotoLandscapeId("2544")
        win.selectLandscape(id, false)
        // The safe casts keep the check false while another landscape is still shown. If 30 s pass
        // without a mask, run simply returns, and the plain cast below fails instead.
        device.run(30) { ((win.glView.landscape as? FolderPhotoLandscape)?.landscapeView as? PhotoLandscapeView)?.mask != null }

        val landscape = win.glView.landscape as FolderPhotoLandscape
        assertEquals(File(LandscapeServer.cachePath, "2544"), landscape.folder)
        assertTrue(File(landscape.folder, "photo.jpg").exists())
        assertEquals(180, LandscapeInfoCollection.get(id).manifest.defaultView.horizonLevel)
        val mask = (landscape.landscapeView as PhotoLandscapeView).mask!!
        // Pixels are row-major, so row * width is the first pixel of a row. Row 179 must read 0
        // and row 180 must read -1 (0xFF as a signed byte), which puts the mask's edge at the
        // manifest's horizon level of 180.
        assertEquals(listOf<Byte>(0, -1), listOf(mask.pixels!![179 * mask.width], mask.pixels!![180 * mask.width]))

        win.selectLandscape("com.yowindow.nowhere", false)
        // An id that no builder or server knows falls back to the village landscape. The loader's
        // error is then looked for in Robolectric's captured log.
        device.run(30) { win.glView.landscape is VillageLandscape }
        assertTrue(win.glView.landscape is VillageLandscape)
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("landscape not found, id=com.yowindow.nowhere") })
    }
}

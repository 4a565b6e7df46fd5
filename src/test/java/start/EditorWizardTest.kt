package start

import android.content.Intent
import android.graphics.Bitmap
import app.hud.RsButton
import app.startup.AndroidWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import photo.FolderPhotoLandscape
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import java.io.ByteArrayOutputStream
import java.io.File

/** The photo-landscape editor's wizard, from the organizer's gallery button. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = yo.host.YoWindowApplication::class)
class EditorWizardTest {
    /** A photo picked in the gallery becomes a landscape of the user's: it opens, is saved with its manifest and is selected for the place. */
    @Test
    fun pickedPhotoBecomesASavedLandscape() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity) as AndroidWindow
        // The gallery answers with a photo, as the system's picker does.
        val photo = ByteArrayOutputStream()
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo)
        device.pickPhoto(activity, win, photo.toByteArray())
        val editor = win.editLandscapeController
        device.run(30) { editor.page == editor.skyCutoutPage && win.glView.landscape is FolderPhotoLandscape && win.openLandscapeTask == null }
        val landscape = win.glView.landscape as FolderPhotoLandscape
        assertEquals(editor.landscapeId, landscape.info?.id)

        // Next past the sky cutout and the pan pages finishes the wizard.
        for (i in 0..1) device.tap(activity, Device.find(win.glView.stage2) { it.name == "action-button" } as RsButton)
        device.run(5) { !editor.isOpen }
        assertFalse(editor.isOpen)
        assertEquals(landscape.info?.id, YoModel.landscapeManager.selectedLandscapeId)
        assertTrue(File(landscape.folder, "photo.jpg").exists())
        assertTrue(File(landscape.folder, "landscape.ywlj").exists())
    }
}

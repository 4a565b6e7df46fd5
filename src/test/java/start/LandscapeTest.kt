package start

import android.content.Intent
import egghunt.EggView
import landscape.effects.ValleyLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

/** A built-in landscape selected for the shown place opens over the village; its egg is found by a tap. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class LandscapeTest {
    /** The valley opens with its parts; the egg hunt's last egg, at its windmill, is found by a tap and counted, and its prize keeps the licence free. */
    @Test
    fun valleyOpensAndItsEggIsFoundByATap() {
        EggHuntOptions.jsonString = """{"enabled": true}"""
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val win = device.mainWindow(activity)
        win.selectLandscape("com.yowindow.valley", false)
        device.run(30) { win.glView.landscape is ValleyLandscape && Device.find(win.glView.stage2) { it is EggView } != null }

        assertTrue(win.glView.landscape is ValleyLandscape)
        assertEquals("com.yowindow.valley", YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId))
        val stage = win.glView.stage2
        assertTrue(Device.find(stage) { it.name == "windMill" } != null)
        val egg = Device.find(stage) { it is EggView } as EggView
        val model = egg.egg.model
        // The hunt's prize: the other eggs are found already, so this one completes the hunt.
        for (i in 0 until EggHuntModel.EGG_COUNT) model.getEgg(i).let { if (it !== egg.egg) it.isFound = true }
        val missing = model.findMissingEggsCount()
        // The tap reaches the egg as the stage's interaction manager hands it on: a press, then a release.
        for (action in listOf(0, 1)) egg.onMotion.dispatch(object : rs.lib.mp.pixi.PointerEvent(action, 5f, 5f, 0L) {
            override val pointerCount = 1
            override val actionIndex = 0
            override fun getPointerId(pointerIndex: Int) = 0
            override fun getPointerType(pointerIndex: Int) = 1
            override fun getPointerX(pointerIndex: Int) = 5f
            override fun getPointerY(pointerIndex: Int) = 5f
        })
        assertTrue(egg.egg.isFound)
        assertEquals(missing - 1, model.findMissingEggsCount())
        assertTrue(!egg.isVisible)
        // The completed hunt starts the trial, which frees from ads only: the licence stays free.
        device.run(5) { YoModel.licenseManager.isTrial }
        assertTrue(YoModel.licenseManager.isTrial && YoModel.licenseManager.isFree)
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true)
    }
}

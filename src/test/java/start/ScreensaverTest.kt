/*
 * Starts the dream service as the system would, waits until its render surface's stage holds the
 * village landscape, then sends a touch-down and checks that the dream has stopped itself.
 */
package start

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import render.RenderSurfaceView
import village.VillageLandscape
import yo.daydream.YoDreamService

/** The screensaver, started as the system starts a dream, shows the landscape; a touch ends it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class ScreensaverTest {
    @Test
    fun dreamShowsTheLandscapeUntilTouched() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val dream = device.startDream(YoDreamService::class.java)
        // The surface may not be in the tree yet or may lack a renderer, so each step is null-safe
        // and stage() gives null until all exist.
        fun stage() = (Device.findView(dream.window.decorView) { it is RenderSurfaceView } as? RenderSurfaceView)?.renderer?.stage
        device.run(40) { stage()?.let { s -> Device.find(s) { it is VillageLandscape } } != null }
        assertTrue(stage()?.let { s -> Device.find(s) { it is VillageLandscape } } != null)
        assertFalse(shadowOf(dream).isStoppedBySelf)
        device.run(2)
        val surface = Device.findView(dream.window.decorView) { it is RenderSurfaceView }!!
        val t = android.os.SystemClock.uptimeMillis()
        // A single ACTION_DOWN, with equal down and event times and no matching up, is all the
        // dream gets; the short run after it lets the touch be handled before isStoppedBySelf is
        // read.
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        device.run(2)
        assertTrue(shadowOf(dream).isStoppedBySelf)
    }
}

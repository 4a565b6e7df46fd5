package start

import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import village.VillageLandscape
import yo.wallpaper.Wallpaper

/** J29: the live wallpaper, started as the system starts it, shows the home's landscape; the home pages' scrolling pans it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = yo.host.YoWindowApplication::class)
class WallpaperTest {
    @Test
    fun wallpaperShowsTheLandscapeAndPansWithThePages() {
        val device = Device(RuntimeEnvironment.getApplication(), 51.51 to -0.09)
        val engine = device.startWallpaper(Wallpaper::class.java) as Wallpaper.WallpaperEngine
        fun landscape() = Device.find(engine.renderer.stage) { it is VillageLandscape } as VillageLandscape?
        device.run(40) { landscape() != null }
        assertNotNull(landscape())
        val landscape = landscape()!!
        device.run(2)
        fun pan() = landscape.landscapeView.getOrCreateUserTransform().pan.values[0]
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0)
        device.run(1)
        val first = pan()
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0)
        device.run(1)
        assertNotEquals(first, pan(), 0.01f)
    }
}

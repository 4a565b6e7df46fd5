/*
 * Binds a landscape to the live wallpaper engine. It forwards the landscape's wallpaper colours to
 * the engine on the main thread, both when a landscape attaches and on each change the landscape
 * signals. It also turns the engine's horizontal offset into the landscape's scroll position.
 * setOffset, attaching and parallax preparation all end in applyPivotOffset, which also asks the
 * GL view to redraw.
 */
package wallpaper

import android.app.WallpaperColors
import android.os.Build
import app.thread.Clock
import core.MpRunnable
import id.LandscapeContext
import app.landscape2.Landscape
import app.landscape2.LandscapeController
import app.landscape2.LandscapeView2
import loading.LoadTask
import options.WallpaperOptions
import app.logging.Logger.logDebug
import yo.wallpaper.Wallpaper

class WallpaperLandscapeView(private val engine: Wallpaper.WallpaperEngine, host: LandscapeView2, context: LandscapeContext) : LandscapeController(host, context) {
    private var offset = 0f

    private fun applyColorsDirect(colors: WallpaperColors) {
        // WallpaperColors and the engine's colour calls exist only from Android API 27, so older
        // systems skip them.
        if (Build.VERSION.SDK_INT >= 27) {
            engine.setColors(colors)
            logDebug("wallpaperColors changing...\n" + colors)
            engine.notifyColorsChanged()
        }
    }

    /** A landscape that has no colours yet leaves the wallpaper's as they are. */
    @JvmName("applyColorsIfAny")
    private fun applyColorsDirect(colors: WallpaperColors?) {
        if (colors != null) applyColorsDirect(colors)
    }

    private fun onLandscapeWallpaperColorsChange(colors: WallpaperColors) {
        // The engine is updated from a task posted to the main thread, not inside the change
        // callback.
        Clock.getMainThread().post { applyColorsOnThread(colors) }
    }

    private fun applyColorsOnThread(colors: WallpaperColors) {
        if (Build.VERSION.SDK_INT >= 27) {
            engine.setColors(colors)
            logDebug("wallpaperColors changing...\n" + colors)
            engine.notifyColorsChanged()
        }
    }

    private fun applyPivotOffset() {
        val landscape = nest.landscape
        val info = landscape.requireInfo()
        val m3 = landscape.landscapeView.pixelsPerMeter
        val orientationInfo = info.manifest.getOrientationInfo(1)
        // The pivot ratio is the orientation's pivot x, converted to pixels and divided by the
        // time slot. It falls back to one half when the manifest has no orientation info.
        var pivotRatio = if (orientationInfo == null) .5f else {
            orientationInfo.pivot.toArray()[0] * m3 / landscape.timeSlot
        }
        if (!WallpaperOptions.isPivotEnabled()) pivotRatio = 0f
        val m = if (WallpaperOptions.isScrollingDisabled()) 0f else offset
        // Maps offset 0 to 1 onto the range from the pivot to 1. With a pivot of 0.25 and an
        // offset of 0.5, the scroll is 0.25 + 0.5 × 0.75 = 0.625. Disabled scrolling pins it at
        // the pivot.
        val offset = pivotRatio + m * (1 - pivotRatio)
        // Scrolling waits for an initialized context, but a redraw is requested either way.
        if (landscape.isContextInitialized()) {
            landscape.landscapeView.setScrollPosition(offset)
        }
        engine.glView.requestRender()
    }

    fun setOffset(value: Float) {
        offset = value
        applyPivotOffset()
    }

    override fun start(landscape: Landscape) {
        super.start(landscape)
        nest.setName("Wallpaper")
    }

    override fun onLandscapeDetached(oldLandscape: Landscape) {
        oldLandscape.shots.onChange.remove(this::onLandscapeWallpaperColorsChange)
    }

    override fun onLandscapeAttached(landscape: Landscape) {
        // Colours are read before subscribing and applied through a main-thread post. The current
        // engine offset is then applied, so a newly attached landscape starts at the matching
        // scroll.
        val colors = landscape.shots.colors
        landscape.shots.onChange.add(this::onLandscapeWallpaperColorsChange)
        Clock.getMainThread().post { applyColorsDirect(colors) }
        setOffset(engine.xOffset)
    }

    override fun prepareParallax() {
        // The option is read on the calling thread, while the context change and pivot update run
        // on the nest's thread.
        val autoParallax = WallpaperOptions.parallax.isEnabled()
        nest.threadController.queue(object : MpRunnable {
            override fun run() {
                nest.context.setAutoParallax(autoParallax)
                applyPivotOffset()
            }
        })
    }

    override fun createLoadTask(): LoadTask? {
        return engine.getPreloader().createTask()
    }
}

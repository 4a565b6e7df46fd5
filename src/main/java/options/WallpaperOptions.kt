package options

/**
 * The live wallpaper's settings: animations (video), parallax, the weather inspector, full-screen
 * view, dark glass and status bar, a centred (pivot) or fixed position.
 */
object WallpaperOptions {
    val video = WallpaperFlag(true)
    val parallax = WallpaperFlag(true)
    val inspector = WallpaperFlag(false)
    val fullScreen = WallpaperFlag(false)

    /** The settings screen's names: animations are the video, the shown weather the inspector. */
    var enableAnimations: Boolean
        get() = video.isEnabled()
        set(value) = video.setEnabled(value)
    val showWeather: WallpaperFlag
        get() = inspector

    /** The wallpaper's sound, its volume a 0..1 fraction. */
    class Sound {
        var volume = 1f
    }

    val sound = Sound()
    var darkGlass = false
    var darkStatusBar = false
    var centered = true
    var fixPosition = false

    fun isPivotEnabled(): Boolean = centered

    fun isScrollingDisabled(): Boolean = fixPosition

    fun isFullView(): Boolean = fullScreen.isEnabled()

    fun isTopView(): Boolean = darkStatusBar

    fun isDarkGlass(): Boolean = darkGlass
}

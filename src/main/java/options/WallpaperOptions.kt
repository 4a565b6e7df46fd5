package options

/**
 * The live wallpaper's settings: animations (video), parallax, the weather inspector, full-screen
 * view, dark glass and status bar, a centred (pivot) or fixed position.
 */
object WallpaperOptions {
    /** A setting that is on or off. */
    class Flag(var enabled: Boolean) {
        fun isEnabled(): Boolean = enabled

        fun isVisible(): Boolean = enabled
    }

    val video = Flag(true)
    val parallax = Flag(true)
    val inspector = Flag(false)
    val fullScreen = Flag(false)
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

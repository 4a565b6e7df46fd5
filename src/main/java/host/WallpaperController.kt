package host

/** Switch for the live wallpaper; the host turns it on at start. */
object WallpaperController {
    @JvmField
    var isEnabled = false
}

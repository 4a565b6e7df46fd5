package settings

/** The wallpaper's settings, under the name the wallpaper's preload reads them by. */
typealias DeviceSettings = options.WallpaperOptions

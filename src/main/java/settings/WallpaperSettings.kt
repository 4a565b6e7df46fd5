package settings

/** The live wallpaper's settings, as its settings screen names them. */
typealias WallpaperSettings = options.WallpaperOptions

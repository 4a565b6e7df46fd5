package rs.lib.mp.pixi

import android.app.WallpaperColors

/** What is known of a texture's picture besides its pixels: the colours it gives a wallpaper. */
class MpTextureExtra {
    var wallpaperColors: WallpaperColors? = null
}

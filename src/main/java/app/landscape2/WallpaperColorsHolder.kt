/*
 * Holds the current WallpaperColors and dispatches colorsEvent with the new value whenever an
 * assignment changes it; onChange returns the same signal.
 */
package app.landscape2

import android.app.WallpaperColors
import android.graphics.Color
import android.os.Build
import rs.core.event.BooleanSignal
import rs.lib.mp.pixi.MpTextureExtra

class WallpaperColorsHolder {
    val colorsEvent = BooleanSignal()

    /** colorsEvent, as listeners name it. */
    val onChange: BooleanSignal get() = colorsEvent

    var colors: WallpaperColors? = null
        set(value) {
            // Equal values are ignored, so assigning the same colors twice dispatches only once.
            if (field == value) return
            field = value
            colorsEvent.dispatch(value)
        }

    fun updateFromMpColors(mpColors: MpColors) {
        // The three-Color WallpaperColors constructor needs API 27 (O_MR1); on older versions this
        // call leaves colors unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val colors = WallpaperColors(
                Color.valueOf(mpColors.primary()),
                Color.valueOf(mpColors.secondary()),
                Color.valueOf(mpColors.tertiary())
            )
            this@WallpaperColorsHolder.colors = colors
        }
    }

    fun updateFromTexture(textureExtra: MpTextureExtra) {
        colors = textureExtra.wallpaperColors
    }
}

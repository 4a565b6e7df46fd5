package app.weather.info

import app.hud.Control
import rs.lib.mp.pixi.GlRenderStage

/** The background panel under the wallpaper's weather inspector: a plain box of its size. */
class BackgroundSprite(val renderer: GlRenderStage) : Control() {
    /** Drawn once and kept while it does not change. */
    var isCaching = false
    private var cacheable = true

    fun setCacheable(value: Boolean) {
        cacheable = value
    }

    @JvmName("setWidthFn")
    fun setWidth(value: Float) = setSize(value, height)
}

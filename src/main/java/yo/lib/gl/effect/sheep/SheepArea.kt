package yo.lib.gl.effect.sheep

import polygon.Outline

/** The pasture the sheep graze in. */
class SheepArea {
    var outline: Outline? = null
        private set

    fun setOutline(value: Outline) {
        outline = value
    }

    fun randomPoint(): Pair<Float, Float> = checkNotNull(outline).randomPoint()
}

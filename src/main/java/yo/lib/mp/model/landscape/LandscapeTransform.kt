package yo.lib.mp.model.landscape

import geometry.Point2

/** The user's pan and zoom of a landscape: pan in pixels, scale factor. */
class LandscapeTransform() {
    val pan: Point2 = Point2()
    var scale: Float = 1f

    constructor(other: LandscapeTransform) : this() {
        assign(other)
    }

    fun assign(other: LandscapeTransform) {
        pan.copyFrom(other.pan)
        scale = other.scale
    }

    fun setPan(value: Point2) {
        pan.copyFrom(value)
    }
}

package projection

import geometry.Point2
import geometry.Vector3
import rs.core.event.EventSignal

/**
 * Perspective projection of world coordinates (x, y at depth z) to the screen. World x 0 lies at
 * screen x centerX; a point at the nearest depth is drawn at full scale, deeper points shrink towards
 * the vanishing point (centerX, horizonY) by [zScale]. [onChange] fires when the projection
 * parameters change.
 */
open class Projector {

    val onChange = EventSignal()

    var centerX = 0f
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch()
        }

    var horizonY = 0f
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch()
        }

    /**
     * Distance from the eye to the plane z = 0, in world units.
     */
    var focalLength = 1000f
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch()
        }

    /**
     * Scale of a point at depth z: 1 at the nearest depth in view ([setNearZ], else 0), half at
     * focalLength beyond it.
     */
    fun zScale(z: Float): Float {
        return focalLength / (focalLength + z - nearZ)
    }

    /** World x 0 lies on the vanishing line, at screen x [centerX]. */
    fun toScreenX(x: Float, z: Float): Float {
        return centerX + x * zScale(z)
    }

    fun toScreenY(y: Float, z: Float): Float {
        return horizonY + (y - horizonY) * zScale(z)
    }

    fun toWorldX(screenX: Float, z: Float): Float {
        return (screenX - centerX) / zScale(z)
    }

    fun toWorldY(screenY: Float, z: Float): Float {
        return horizonY + (screenY - horizonY) / zScale(z)
    }

    /**
     * Depth at which the ground line y = 0 is seen at [screenY].
     */
    fun zAtScreenY(screenY: Float): Float {
        return focalLength * (-horizonY / (screenY - horizonY)) - focalLength + nearZ
    }

    /**
     * Screen point of the world point v.
     */
    fun project(v: Vector3): Point2 {
        return Point2(toScreenX(v.x, v.z), toScreenY(v.y, v.z))
    }

    /** Screen point of the ground point (x, z) at height 0. */
    fun project(p: Point2): Point2 {
        return Point2(toScreenX(p.x, p.y), toScreenY(0f, p.y))
    }

    /** Ground point (x, z) at height 0 that is drawn at the screen point p. */
    fun unproject(p: Point2): Point2 {
        val z = focalLength * p.y / (horizonY - p.y) + nearZ
        return Point2(toWorldX(p.x, z), z)
    }

    /** Screen units per world meter, for turning pseudo-depths in pixels into meters. */
    var scale = 1f

    private var groundY = 0f
    private var eyeHeight = 0f

    /** Screen y of the ground line (height 0 at depth 0); the horizon lies eyeHeight from it. */
    fun setGroundY(value: Float) {
        groundY = value
        horizonY = groundY + eyeHeight
    }

    /** Height of the eye over the ground line in screen units (negative is up); places the horizon. */
    fun setEyeHeight(value: Float) {
        eyeHeight = value
        horizonY = groundY + eyeHeight
    }

    /** Nearest ground depth in view, drawn at full scale. */
    private var nearZ = 0f

    /** The eye's distance before the nearest depth in view: the focal length. */
    private var farZ = 0f

    fun getMinZ(): Float = nearZ

    fun setNearZ(value: Float) {
        nearZ = value
        onChange.dispatch()
    }

    fun setFarZ(value: Float) {
        farZ = value
        focalLength = value
    }

    fun dispose() {
        onChange.removeAll()
    }

    /** The screen rectangle the projection covers: its centre line is the vanishing line. */
    fun setRect(x: Float, y: Float, width: Float, height: Float) {
        centerX = x + width / 2
        horizonY = y
    }

    /** The eye's distance to the plane z = 0. */
    fun setOffset(value: Float) {
        focalLength = value
    }

    /** Whether points outside the rectangle are hidden. */
    var isClipping = true
        private set

    fun setClipping(value: Boolean) {
        isClipping = value
    }

    /** The height of the projected plane: its horizon's screen y. */
    fun setHeight(value: Float) {
        horizonY = value
    }

    @JvmName("setFocalLengthValue")
    fun setFocalLength(value: Float) {
        focalLength = value
    }
}

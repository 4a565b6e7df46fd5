package projection

import geometry.Point2
import geometry.Vector3
import rs.core.event.EventSignal

/**
 * Perspective projection of world coordinates (x, y at depth z) to the screen. A point at z = 0 is
 * drawn at its own x and y; deeper points shrink towards the vanishing point (centerX, horizonY) by
 * [zScale]. [onChange] fires when the projection parameters change.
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
     * Scale of a point at depth z: 1 at z = 0, half at z = focalLength.
     */
    fun zScale(z: Float): Float {
        return focalLength / (focalLength + z)
    }

    fun toScreenX(x: Float, z: Float): Float {
        return centerX + (x - centerX) * zScale(z)
    }

    fun toScreenY(y: Float, z: Float): Float {
        return horizonY + (y - horizonY) * zScale(z)
    }

    fun toWorldX(screenX: Float, z: Float): Float {
        return centerX + (screenX - centerX) / zScale(z)
    }

    fun toWorldY(screenY: Float, z: Float): Float {
        return horizonY + (screenY - horizonY) / zScale(z)
    }

    /**
     * Depth at which the ground line y = 0 is seen at [screenY].
     */
    fun zAtScreenY(screenY: Float): Float {
        return focalLength * (-horizonY / (screenY - horizonY)) - focalLength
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
        val z = focalLength * p.y / (horizonY - p.y)
        return Point2(toWorldX(p.x, z), z)
    }

    /** Screen units per world meter, for turning pseudo-depths in pixels into meters. */
    var scale = 1f

    fun dispose() {
        onChange.removeAll()
    }
}

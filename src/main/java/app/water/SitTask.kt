package app.water

import geometry.Point2
import geometry.Vector3

/**
 * The water surface as the ripples see it: the screen (width, height, aspect), the water plane's
 * origin and scale, and the camera's position over it. The water part that draws the ripples sets it.
 */
class SitTask {
    /** Set once the water part has laid out its surface. */
    var isReady = false

    private var screen = Vector3(1f, 1f, 1f)
    private var origin = Point2(0f)
    private var scale = 1f
    private var camera = Point2(0f)

    fun setup(screen: Vector3, origin: Point2, scale: Float, camera: Point2) {
        this.screen = screen
        this.origin = origin
        this.scale = scale
        this.camera = camera
        isReady = true
    }

    fun screenSize(): Vector3 = screen

    fun waterOrigin(): Point2 = origin

    fun waterScale(): Float = scale

    fun cameraPos(): Point2 = camera
}

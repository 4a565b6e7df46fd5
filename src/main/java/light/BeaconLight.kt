package light

import rs.lib.mp.pixi.colorTransform
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite

/**
 * A rotating beacon: a lamp and its ray, the ray turning once every [timeSpan] x 10 ms and the
 * lamp flashing while the ray faces the viewer; both painted with the beacon's colour transform.
 */
class BeaconLight(private val lamp: Sprite, private val ray: Sprite) : DisplayObjectContainer() {
    var pixelsPerMeter = 1f
    var timeSpan = 100f
    var radius = 10f
    private var phase = 0f

    init {
        requestColorTransform()
        addChild(ray)
        addChild(lamp)
    }

    /** Paints the lamp and the ray with the beacon's colour transform. */
    fun updateColor() {
        lamp.setColorTransform(colorTransform)
        ray.setColorTransform(colorTransform)
    }

    fun tick(dt: Long) {
        phase = (phase + dt / (timeSpan * 10f)) % 1f
        ray.rotation = (phase * 2 * Math.PI).toFloat()
        ray.scaleX = radius * pixelsPerMeter / maxOf(1f, ray.getWidth())
        lamp.alpha = if (phase < 0.25f || phase > 0.75f) 1f else 0.4f
    }
}

package color

/**
 * Scratch colour transforms that parts fill with the landscape's light before they tint a display
 * object (which copies them): one for bodies, one for lamps, one for snow, each reused on every
 * call, and new ones on request.
 */
class ColorTransforms {
    private val body = ColorTransformUtils.create()
    private val light = ColorTransformUtils.create()
    private val snow = ColorTransformUtils.create()

    fun colorTransform(): FloatArray = body
    fun lightColorTransform(): FloatArray = light
    fun getBodyColorTransform(): FloatArray = body
    fun getLightColorTransform(): FloatArray = light
    fun getSnowColorTransform(): FloatArray = snow

    /** A new transform, for a caller that keeps it. */
    fun requestColorTransform(): FloatArray = ColorTransformUtils.create()

    companion object {
        @JvmStatic
        val instance = ColorTransforms()
    }

    /** The transforms of the landscape's day light and of its lamps, as the clock names them. */
    fun getDayColors(): FloatArray = body

    fun getLightColors(): FloatArray = light
}

package nativeapi

/**
 * The engine's native library as the program sees it: images, 2d physics, skeleton animation
 * (spine) and the flag simulation. rs.lib.android.RsAndroidNative binds it to librslibMp.
 */
interface NativeApi {
    fun getImage(): NativeImage
    fun getPhysics(): NativePhysics
    fun getSpine(): NativeSpine

    fun flagSimulate(
        dt: Float,
        wind: Float,
        gravity: FloatArray,
        px: FloatArray,
        py: FloatArray,
        vx: FloatArray,
        vy: FloatArray,
        mass: FloatArray,
        cords: IntArray
    )

    fun flagUpdateVertices(dx: Float, dy: Float, px: FloatArray?, py: FloatArray?, gridAt: ShortArray?)

    /** subdiv is a spine manager pointer; false when the native objects it owns are inconsistent. */
    fun checkConsistency(subdiv: Long): Boolean

    fun onTextureLoad(gltext: Int, width: Int, height: Int, bitsPerPixel: Int)
}

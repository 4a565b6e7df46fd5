package nativeapi

import rs.lib.android.RsAndroidNativeImage
import rs.lib.android.RsAndroidNativePhysics
import rs.lib.android.RsAndroidNativeSpine

/** The engine's native library: its image, physics and skeleton parts and the flag-physics calls. */
interface NativeApi {
    fun getImage(): RsAndroidNativeImage
    fun getPhysics(): RsAndroidNativePhysics
    fun getSpine(): RsAndroidNativeSpine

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

    fun checkConsistency(subdiv: Long): Boolean

    fun onTextureLoad(gltext: Int, width: Int, height: Int, bitsPerPixel: Int)
}

package gl

import android.opengl.GLES20
import rs.core.p

/**
 * The GL calls the engine's own classes make, and the GL data types of vertex attributes. While
 * isHeadless is set (by a renderer with no GL context) the calls go nowhere and queries answer
 * their defaults.
 */
object Gl {
    /** GL_HALF_FLOAT (OpenGL ES 3.0). */
    private const val HALF_FLOAT = 0x140B

    @JvmStatic
    var isHeadless = false

    /** Logs each traced GL step when set. */
    @JvmStatic
    var isTraceEnabled = false

    fun floatType(): Int = GLES20.GL_FLOAT

    fun halfFloatType(): Int = HALF_FLOAT

    /** The type texture data is uploaded as: one unsigned byte per channel. */
    fun defaultType(): Int = GLES20.GL_UNSIGNED_BYTE

    fun trace(message: String) {
        if (isTraceEnabled) p("GL: $message")
    }

    fun glViewport(x: Int, y: Int, width: Int, height: Int) {
        if (isHeadless) return
        GLES20.glViewport(x, y, width, height)
    }

    fun getInteger(name: Int, default: Int): Int {
        if (isHeadless) return default
        val values = IntArray(1)
        GLES20.glGetIntegerv(name, values, 0)
        return values[0]
    }

    /** Reads RGBA bytes of the drawn frame into pixels; headless, nothing is read and pixels keep their values. */
    fun glReadPixels(x: Int, y: Int, width: Int, height: Int, pixels: java.nio.Buffer) {
        if (isHeadless) return
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
    }
}

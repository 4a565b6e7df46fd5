package gl

import android.opengl.GLES20

/** GL capabilities switched by the offscreen passes (blending, scissoring). */
object GlState {
    fun disable(capability: Int) {
        Gl.trace("disable $capability")
        if (!Gl.isHeadless) GLES20.glDisable(capability)
    }

    fun enable(capability: Int) {
        Gl.trace("enable $capability")
        if (!Gl.isHeadless) GLES20.glEnable(capability)
    }
}

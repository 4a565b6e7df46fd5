package gl

import android.opengl.GLES20
import geometry.Rect2
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A quad drawn with the bound shader into the bound frame buffer: its corners at a rectangle in
 * clip space, attribute 0, with texture coordinates from a second rectangle, attribute 1.
 */
class ScreenQuad {
    private var vertices: FloatBuffer? = null

    /** Drops the quad's vertex data; the next draw makes it again. */
    fun begin() {
        vertices = null
    }

    fun draw(position: Rect2, uv: Rect2) {
        val data = floatArrayOf(
            position.x, position.y, uv.x, uv.y,
            position.x + position.width, position.y, uv.x + uv.width, uv.y,
            position.x, position.y + position.height, uv.x, uv.y + uv.height,
            position.x + position.width, position.y + position.height, uv.x + uv.width, uv.y + uv.height,
        )
        val buffer = vertices ?: ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.clear()
        buffer.put(data).flip()
        vertices = buffer
        Gl.trace("ScreenQuad.draw $position")
        if (Gl.isHeadless) return
        buffer.position(0)
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, buffer)
        GLES20.glEnableVertexAttribArray(0)
        buffer.position(2)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, buffer)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }
}

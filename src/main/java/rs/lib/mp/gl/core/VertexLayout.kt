package rs.lib.mp.gl.core

import android.opengl.GLES20

/**
 * Attribute types of the batch renderer's vertex: position as two floats (stored as raw bits in
 * shorts), uv as unsigned normalized shorts, colours as unsigned bytes.
 */
object VertexLayout {
    fun positionType(): Int = GLES20.GL_FLOAT

    fun texCoordType(): Int = GLES20.GL_UNSIGNED_SHORT

    fun colorType(): Int = GLES20.GL_UNSIGNED_BYTE
}

package rs.lib.mp.gl.core

import android.opengl.GLES20
import gl.Gl
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Vertex and index data drawn with one set of attributes. Each attribute is (component count, GL
 * type); vertices hold the attributes one after another. Without a GL context it keeps the data
 * and counts the draws.
 */
class Mesh {
    val attributes = ArrayList<Pair<Int, Int>>()

    var indices: ShortArray? = null
        private set
    private var vertices: ByteBuffer? = null
    private var vertexBytes = 0

    /** The GL primitive drawn: 4 is GL_TRIANGLES, 6 GL_TRIANGLE_FAN. */
    var drawMode = GLES20.GL_TRIANGLES
        private set

    var isCreated = false
        private set

    /** Draw calls made so far. */
    var drawCount = 0
        private set

    /** Vertices of the last draw. */
    var lastVertexCount = 0
        private set

    private val buffers = IntArray(2)

    fun create() {
        isCreated = true
        if (!Gl.isHeadless) GLES20.glGenBuffers(2, buffers, 0)
    }

    fun setDrawMode(mode: Int) {
        drawMode = mode
    }

    fun setIndices(indices: ShortArray) {
        this.indices = indices
    }

    /** Keeps vertex data of 16-bit values (half floats) to draw when drawElements gets none. */
    fun setVertices(vertices: ShortArray) {
        val bytes = ByteBuffer.allocateDirect(vertices.size * 2).order(ByteOrder.nativeOrder())
        bytes.asShortBuffer().put(vertices)
        this.vertices = bytes
        vertexBytes = vertices.size * 2
    }

    /** Draws indexCount indices over dataCount shorts of packed vertex data. */
    fun draw(data: ShortArray, indices: ShortArray?, mode: Int, indexCount: Int, dataCount: Int) {
        val shorts = ByteBuffer.allocateDirect(dataCount * 2).order(ByteOrder.nativeOrder())
        shorts.asShortBuffer().put(data, 0, dataCount)
        submit(shorts, dataCount * 2, indices ?: this.indices, mode, indexCount)
    }

    /** Draws the given float vertices (or, with none, those set with setVertices) through the index list. */
    fun drawElements(vertices: FloatArray?, indices: ShortArray?, mode: Int) {
        val list = indices ?: this.indices
        if (vertices == null) {
            val kept = this.vertices ?: return
            submit(kept, vertexBytes, list, mode, list?.size ?: 0)
            return
        }
        val bytes = ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder())
        bytes.asFloatBuffer().put(vertices)
        submit(bytes, vertices.size * 4, list, mode, list?.size ?: 0)
    }

    /** Draws vertexCount vertices of packed 16-bit data in the mesh's draw mode, without indices. */
    fun drawArrays(data: ShortArray, vertexCount: Int) {
        val shorts = ByteBuffer.allocateDirect(data.size * 2).order(ByteOrder.nativeOrder())
        shorts.asShortBuffer().put(data)
        drawCount++
        lastVertexCount = vertexCount
        if (Gl.isHeadless || !isCreated) return
        bindAttributes(shorts, data.size * 2)
        GLES20.glDrawArrays(drawMode, 0, vertexCount)
    }

    fun dispose() {
        if (isCreated && !Gl.isHeadless) GLES20.glDeleteBuffers(2, buffers, 0)
        isCreated = false
    }

    private fun submit(data: ByteBuffer, byteCount: Int, indices: ShortArray?, mode: Int, indexCount: Int) {
        drawCount++
        lastVertexCount = byteCount / stride().coerceAtLeast(1)
        if (Gl.isHeadless || !isCreated || indices == null) return
        bindAttributes(data, byteCount)
        val list = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder())
        list.asShortBuffer().put(indices, 0, indexCount)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1])
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount * 2, list, GLES20.GL_DYNAMIC_DRAW)
        GLES20.glDrawElements(mode, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)
    }

    private fun bindAttributes(data: ByteBuffer, byteCount: Int) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0])
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteCount, data, GLES20.GL_DYNAMIC_DRAW)
        val stride = stride()
        var offset = 0
        for ((i, attribute) in attributes.withIndex()) {
            val type = attribute.second
            // Byte and short colour and uv data are read as normalized values.
            val normalized = type == GLES20.GL_UNSIGNED_BYTE || type == GLES20.GL_UNSIGNED_SHORT
            GLES20.glEnableVertexAttribArray(i)
            GLES20.glVertexAttribPointer(i, attribute.first, type, normalized, stride, offset)
            offset += attribute.first * sizeOf(type)
        }
    }

    private fun stride(): Int = attributes.sumOf { it.first * sizeOf(it.second) }

    private fun sizeOf(type: Int): Int = when (type) {
        GLES20.GL_FLOAT -> 4
        GLES20.GL_UNSIGNED_BYTE, GLES20.GL_BYTE -> 1
        else -> 2
    }
}

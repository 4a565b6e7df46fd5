/*
 * Draws a line segment between start and end as a filled quad of float vertices. The quad is
 * recomputed from start, end and thickness on every render, so changes to those properties show on
 * the next frame without rebuilding the mesh. The vertices go straight to drawElements together
 * with a fixed index list of two triangles.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import gl.Gl
import rs.lib.mp.gl.core.Mesh
import geometry.Point2

class SegmentShape : ShaderDrawable() {
    private val vertices = FloatArray(8)
    private val indices = shortArrayOf(0, 1, 2, 2, 3, 0)
    private val mesh = Mesh()

    var start = Point2()
    var end = Point2()
    var thickness = 1f

    init {
        color = 0x317eba
        mesh.attributes.add(Pair(2, Gl.floatType()))
    }

    private fun updateVertices() {
        val d = end.minus(start)
        // The normal is the direction rotated by 90 degrees and scaled to length thickness, so the
        // width depends only on thickness: from (0,0) to (10,0) with thickness 2 gives a normal of
        // (0,-2).
        val normal = Point2(d.values[1], -d.values[0])
        // Each side of the quad extends by thickness, so the quad is twice thickness wide: for
        // (0,0) to (10,0) with thickness 2 the corners are (0,2), (0,-2), (10,-2) and (10,2).
        normal.copyFrom(normal.normalized().scale(thickness))
        val v1 = start.minus(normal)
        vertices[0] = v1.values[0]
        vertices[1] = v1.values[1]
        val v2 = start.plus(normal)
        vertices[2] = v2.values[0]
        vertices[3] = v2.values[1]
        val v3 = end.plus(normal)
        vertices[4] = v3.values[0]
        vertices[5] = v3.values[1]
        val v4 = end.minus(normal)
        vertices[6] = v4.values[0]
        vertices[7] = v4.values[1]
    }

    override fun doDispose() {
        if (isGlInitialized) mesh.dispose()
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.tweens.createShader(renderer, "shaders/simple.glsl")
        updateVertices()
        mesh.create()
        mesh.setIndices(indices)
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return

        val program = requireShader()

        program.bind()
        program.setMatrixAt(0, transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val col = requestColorTransform()
        // Alpha here is the object's own alpha, not a world alpha.
        program.setVec4("col", floatArrayOf(col[4], col[5], col[6], alpha), 1)
        updateVertices()
        mesh.drawElements(vertices, null, 4)
    }

    companion object
}

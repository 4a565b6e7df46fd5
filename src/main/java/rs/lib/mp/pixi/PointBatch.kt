/*
 * Draws a polygon from a list of points, each vertex carrying a position, a texture coordinate and
 * two colors taken from the color transform. Every render repacks all vertices into one array of
 * half floats, twelve per point, and passes it to the mesh with a vertex count. The four
 * attributes registered at construction (2, 2, 4 and 4 values) describe that layout in order.
 * doInit loads the shader and creates the mesh, and dispose releases texture and mesh only if GL
 * was initialized.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import gl.Gl
import rs.lib.mp.gl.core.Mesh
import geometry.Color2
import geometry.Point2
import android.util.Half

class PointBatch : ShaderDrawable() {
    private var indices = ShortArray(0)
    private val mesh = Mesh()

    var textureMapper: TextureRegion? = null

    var points: Array<Point2> = arrayOf()
    var uvs: Array<Point2> = arrayOf()

    /**
     * Fills indices with vertex data, not element indices: for 4 points it holds 48 shorts, with
     * slots 0–1 the position, 2–3 the mapped uv, 4–7 the first color with alpha multiplied in and
     * 8–11 the second color. Fewer than three points fail the check, uvs of the wrong length are
     * replaced by zeros, and a null textureMapper gives uv (0,0).
     */
    private fun rebuildBuffers() {
        check(points.size > 2)
        if (points.size != uvs.size) {
            uvs = Array(points.size) { Point2(0f, 0f) }
        }
        val transform = requestColorTransform()
        val pc = Color2(transform[0], transform[1], transform[2], transform[3] * alpha)
        val oc = Color2(transform[4], transform[5], transform[6], transform[7])
        val expectedIndexCount = points.size * 12
        // Reallocates only when the point count changed, so repeated renders reuse the array.
        if (indices.size != expectedIndexCount) indices = ShortArray(expectedIndexCount)
        for (i in 0 until points.size) {
            val index = i * 12
            val uv = textureMapper?.transformUv(uvs[i]) ?: Point2(0f, 0f)
            indices[index] = Half.toHalf(points[i].values[0])
            indices[index + 1] = Half.toHalf(points[i].values[1])
            indices[index + 2] = Half.toHalf(uv.values[0])
            indices[index + 3] = Half.toHalf(uv.values[1])
            indices[index + 4] = Half.toHalf(pc.values[0])
            indices[index + 5] = Half.toHalf(pc.values[1])
            indices[index + 6] = Half.toHalf(pc.values[2])
            indices[index + 7] = Half.toHalf(pc.values[3])
            indices[index + 8] = Half.toHalf(oc.values[0])
            indices[index + 9] = Half.toHalf(oc.values[1])
            indices[index + 10] = Half.toHalf(oc.values[2])
            indices[index + 11] = Half.toHalf(oc.values[3])
        }
    }

    override fun doDispose() {
        if (isGlInitialized) {
            textureMapper?.let {
                it.texture?.release()
            }
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.tweens.createShader(renderer, "shaders/render_batch.glsl")
        mesh.create()
        rebuildBuffers()
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return

        rebuildBuffers()

        val program = requireShader()
        program.bind()
        program.setMatrix("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        textureMapper?.let {
            it.texture?.bind(0)
        }
        mesh.drawArrays(indices, indices.size / 12)
    }

    init {
        color = 0x317eba
        mesh.setDrawMode(6)
        mesh.attributes.add(Pair(2, Gl.halfFloatType()))
        mesh.attributes.add(Pair(2, Gl.halfFloatType()))
        mesh.attributes.add(Pair(4, Gl.halfFloatType()))
        mesh.attributes.add(Pair(4, Gl.halfFloatType()))
    }

    companion object
}

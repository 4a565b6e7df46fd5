/*
 * Draws a ring as a quad from (-radius,-radius) to (radius,radius), which the circle shader shapes
 * using uniforms for color, screen center, inner radius and ring width. A radius change rebuilds
 * the quad once GL is initialized, while a margin change only recomputes the uniform values.
 * Colors are multiplied by world alpha, matching the ONE, ONE_MINUS_SRC_ALPHA blend set in
 * doRender.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import gl.Gl
import rs.lib.mp.gl.core.Mesh
import android.util.Half

class RingShape : ShaderDrawable() {

    private val vertices = ShortArray(8)
    private val indices = shortArrayOf(0, 1, 2, 0, 2, 3)
    private val mesh = Mesh()

    var radius = 0f
        set(value) {
            if (field == value) return
            field = value
            updateInnerRadius()
            updateRingWidth()
            if (isGlInitialized) updateVertices()
        }

    private var innerRadius = 0f
    private var ringWidth = 0f

    /**
     * Outer and inner radius values are set relative to outer radius defined by "radius" property
     */
    var innerMargin = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            updateInnerRadius()
            updateRingWidth()
        }
    private var outerMargin = Float.NaN

    private fun updateInnerRadius() {
        // With radius 50 and innerMargin 10, innerRadius is 40; with innerMargin NaN it equals
        // radius.
        innerRadius = if (!innerMargin.isNaN()) radius - innerMargin else radius
    }

    private fun updateRingWidth() {
        // When outerMargin is NaN, the width is a fixed negative value instead of one derived from
        // the margins.
        ringWidth = if (!outerMargin.isNaN()) radius - innerMargin - outerMargin else -1000f
    }

    override fun doInit() {
        shader = renderer.tweens.createShader(renderer, "shaders/circle.glsl")
        updateVertices()
        mesh.create()
        mesh.setIndices(indices)
    }

    override fun doDispose() {
        if (isGlInitialized) mesh.dispose()
        super.doDispose()
    }

    override fun doRender(transform: FloatArray) {
        val stage = requireStage()
        val program = requireShader()

        program.bind()
        program.setMatrixAt(0, transform, 1)

        val worldTransform = worldTransform

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val col = requestColorTransform()
        val worldX = worldTransform[2]
        // Flips y by subtracting it from the stage height, so the center is measured from the
        // bottom of the stage.
        val worldY = stage.height - worldTransform[5]
        val scale = worldTransform[0]
        // Sends two vec4 uniforms starting at slot 2: first the color and alpha multiplied by
        // world alpha, then center x and y plus inner radius and ring width, both scaled by the
        // transform's first entry.
        program.setVec4At(2, floatArrayOf(col[4] * worldAlpha, col[5] * worldAlpha, col[6] * worldAlpha, worldAlpha, worldX, worldY, innerRadius * scale, ringWidth * scale), 2)
        mesh.drawElements(null, null, 4)
    }

    init {
        color = 0xffffff
        mesh.attributes.add(Pair(2, Gl.halfFloatType()))
    }

    private fun updateVertices() {
        val r = radius
        val r0 = Half.toHalf(r)
        val negR0 = Half.toHalf(-r)
        vertices[0] = negR0
        vertices[1] = negR0

        vertices[2] = r0
        vertices[3] = negR0

        vertices[4] = r0
        vertices[5] = r0

        vertices[6] = negR0
        vertices[7] = r0

        mesh.setVertices(vertices)
    }

    companion object
}

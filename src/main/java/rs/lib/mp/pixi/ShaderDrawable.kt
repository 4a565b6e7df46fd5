/*
 * Base for display objects drawn with their own shader. The first render call stores the renderer,
 * runs doInit and listens to the renderer's renderEvent; when that event fires the listener is
 * removed and the GL flag cleared, so the next render sets everything up again. Each render
 * combines the world transform with the renderer's optional 2D matrix, widens it to 4x4, folds in
 * the projection and hands the result to doRender. Disposal releases the shader through the
 * renderer only if GL was set up.
 */
package rs.lib.mp.pixi

import rs.lib.mp.gl.core.Shader

abstract class ShaderDrawable: DisplayObject() {

    protected var isGlInitialized = false

    protected var shader: Shader? = null

    private val tempTransform = MatrixUtils.identityMat3()

    private val transpose = FloatArray(16)

    private val transform4 = FloatArray(16)

    var useCulling = true

    /**
     * Held as one stable lambda so the same reference can be passed to both add and
     * remove.
     */
    private val onSurfaceDropped: (Any?) -> Unit = {
        onSurfaceDropped()
    }

    private fun unregisterSurfaceListener() {
        isGlInitialized = false
        renderer.renderEvent.remove(onSurfaceDropped)
    }

    private fun initGl(renderer: GlRenderStage) {
        isGlInitialized = true
        renderer.renderEvent.add(onSurfaceDropped)
        this.renderer = renderer
        doInit()
    }

    private fun onSurfaceDropped() {
        unregisterSurfaceListener()
    }

    override fun doDispose() {
        if (isGlInitialized) {
            renderer.tweens.release(shader, true)
            shader = null
            unregisterSurfaceListener()
        }
    }

    protected fun requireShader(): Shader = checkNotNull(shader)

    protected abstract fun doInit()

    protected abstract fun doRender(matrix: FloatArray)

    lateinit var renderer: GlRenderStage

    fun render(renderer: GlRenderStage, projection: FloatArray) {
        if (!isGlInitialized) {
            initGl(renderer)
        }
        val wt = worldTransform
        val pm = renderer.tmpMatrix
        // Pre-multiply the world transform by the renderer's 2D matrix, if one is set
        val model = if (pm != null) {
            val tmp = tempTransform
            // 2D affine product pm × wt with rows (a, b, tx) and (c, d, ty) and an implied bottom
            // row 0 0 1; for example pm translating x by 10 and wt translating x by 5 give tmp[2]
            // = 5 + 10 = 15.
            tmp[0] = pm[0] * wt[0] + pm[1] * wt[3]
            tmp[1] = pm[0] * wt[1] + pm[1] * wt[4]
            tmp[2] = pm[0] * wt[2] + pm[1] * wt[5] + pm[2]

            tmp[3] = pm[3] * wt[0] + pm[4] * wt[3]
            tmp[4] = pm[3] * wt[1] + pm[4] * wt[4]
            tmp[5] = pm[3] * wt[2] + pm[4] * wt[5] + pm[5]
            tmp
        } else {
            wt
        }
        // The scratch arrays are fields, reused on every call rather than allocated per frame.
        MatrixUtils.toMat4(model, transform4)
        MatrixUtils.copyTransposed(transpose, 0, transform4, 0)
        MatrixUtils.multiply(transform4, projection, transpose)

        doRender(transform4)
    }

}

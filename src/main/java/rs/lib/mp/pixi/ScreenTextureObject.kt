/*
 * Renders a content display object into a texture through a frame buffer and shows that texture
 * through the container image child. On joining a stage it schedules a frame-start task that sizes
 * the texture and frame buffer to the view size times scale, and it repeats that sizing on each
 * renderer resize event. draw requires the frame buffer, so the sizing must run before it. On
 * leaving the stage it unsubscribes and, if disposeOnRemove is set, detaches content and disposes
 * itself.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import debug.DebugFlags
import gl.FrameBuffer
import rs.core.log

/**
 * Renders its content into a texture.
 */
class ScreenTextureObject : DisplayObjectContainer(), Renderable {
    lateinit var renderTexture: MpTexture
    private var frameBuffer: FrameBuffer? = null
    val container = SubTextureImage(null).apply {
        name = "texture-sprite"
    }

    init {
        super.addChild(container)
    }
    var content: DisplayObject? = null
    var disposeOnRemove = false
    private var rendering = false

    private fun renderIfOnStage() {
        if (!isOnStage()) return
        updateTexture()
    }

    /**
     * Inserts each child before the container, so the container stays after every child added this
     * way.
     */
    override fun addChild(child: DisplayObject) {
        super.addChildAt(child, children.indexOf(container))
    }

    private fun updateTexture() {
        val renderer = requireStage().renderer
        val textureManager = renderer.getTextureManager()
        val w = (renderer.getViewWidth() * scale).toInt()
        val h = (renderer.getViewHeight() * scale).toInt()
        // The texture is created once and given to the container; later calls only resize it and
        // the frame buffer.
        if (!::renderTexture.isInitialized) {
            renderTexture = MpTexture("screen texture", textureManager, w, h, 4, 28, 0)
            container.setSubTexture(TextureRegion(renderTexture))
        }
        renderTexture.resize(w, h)
        val fb = frameBuffer
        if (fb == null) {
            frameBuffer = FrameBuffer(renderer, w, h).also { it.create(); it.unbind() }
        } else {
            fb.resize(w, h)
        }
    }

    override fun draw(renderer: GlRenderStage) {
        val content = content ?: return

        val frameBuffer = checkNotNull(frameBuffer)
        frameBuffer.bind()
        frameBuffer.attachTexture(0, renderTexture, true)
        if (DebugFlags.isDebug) frameBuffer.checkStatus("ScreenTextureObject.render()")
        val color = clearColor
        // Unpacks clearColor as ARGB: 0x80FF0000 clears to red 1, green 0, blue 0 and alpha
        // 128/255.
        GLES20.glClearColor(
            (color shr 16 and 0xffL).toFloat() / 255f,
            (color shr 8 and 0xffL).toFloat() / 255f,
            (color and 0xffL).toFloat() / 255f,
            (color shr 24 and 0xffL).toFloat() / 255f
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // A redraw is requested before the content renders and the request is cleared afterwards,
        // with rendering set for the same span.
        rendering = true
        renderer.requestRedraw()
        renderer.renderDisplayObject(content)
        renderer.clearRedrawRequest()
        rendering = false
        frameBuffer.unbind()
    }

    override fun doDispose() {
        if (::renderTexture.isInitialized) renderTexture.release()
        frameBuffer?.dispose()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().renderer.let {
            it.postFrameStartTask { renderIfOnStage() }
            it.getResizeEventSignal().add(::onRendererResize)
        }
    }

    override fun doStageRemoved() {
        requireStage().renderer.getResizeEventSignal().remove(::onRendererResize)
        if (disposeOnRemove && !isDisposed) {
            if (content != null) removeContent()
            dispose()
        }
        super.doStageRemoved()
    }

    // ARGB packed into the low 32 bits
    private var clearColor = 0L

    fun onRendererResize(value: Any?) {
        log("onRendererResize()")
        updateTexture()
    }

    fun removeContent() {
        val content = content
        if (content != null) {
            // Detaches content only when it is this object's child, but clears the field in both
            // cases.
            if (content.parent == this) super.removeChild(content)
            this.content = null
        }
    }
}

package gl

import android.opengl.GLES20
import rs.core.severe
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.MpTexture

/**
 * A GL framebuffer of width x height that rendering can be directed to, drawing into the textures
 * attached to it. Without a GL context (Gl.isHeadless) it only keeps its size and attachments.
 */
class FrameBuffer(val renderer: GlRenderStage, width: Int, height: Int) {
    var width = width
        private set
    var height = height
        private set

    /** The GL framebuffer id; 0 while not created. */
    var glId = 0
        private set

    /** Textures attached by colour attachment index. */
    val attachments = HashMap<Int, MpTexture>()

    fun create() {
        if (Gl.isHeadless || glId != 0) return
        val ids = IntArray(1)
        GLES20.glGenFramebuffers(1, ids, 0)
        glId = ids[0]
        bind()
    }

    fun bind() {
        if (Gl.isHeadless) return
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glId)
        GLES20.glViewport(0, 0, width, height)
    }

    /** Directs rendering back to the screen, over the renderer's whole view. */
    fun unbind() {
        if (Gl.isHeadless) return
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, renderer.getViewWidth(), renderer.getViewHeight())
    }

    /** Attaches the texture as colour attachment index; with create, the texture's GL object is made first. */
    fun attachTexture(index: Int, texture: MpTexture, create: Boolean) {
        if (create) texture.create()
        attachments[index] = texture
        if (Gl.isHeadless) return
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + index, GLES20.GL_TEXTURE_2D, texture.glId, 0)
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /** Logs, under the caller's name, a framebuffer GL cannot draw into. */
    fun checkStatus(from: String) {
        if (Gl.isHeadless) return
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) severe("$from framebuffer incomplete, status=$status")
    }

    fun destroy() = dispose()

    fun checkErrors(from: String) = checkStatus(from)

    fun dispose() {
        attachments.clear()
        if (Gl.isHeadless || glId == 0) return
        GLES20.glDeleteFramebuffers(1, intArrayOf(glId), 0)
        glId = 0
    }

    fun setSize(width: Int, height: Int) = resize(width, height)

    /** Names the pass drawn into the buffer in the GL trace. */
    fun markDebug(label: String) = Gl.trace("FrameBuffer $glId: $label")
}

/*
 * Renders registered display objects mirrored vertically into an offscreen texture that serves as
 * the landscape reflection. Once the container is added to a stage, the next frame start creates
 * the texture and framebuffer at the renderer's view size and sets isReady. Resize events resize
 * the framebuffer, and render events destroy and recreate it. render clears the buffer to the
 * context background color, then draws each reflection with a flip matrix, a mirrored clip rect
 * and its alpha, and finally unbinds the buffer.
 */
package app.landscape2

import android.opengl.GLES20
import debug.DebugFlags
import geometry.Point2
import geometry.Rect2
import gl.FrameBuffer
import id.LandscapeContext
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.MatrixUtils
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Renderable
import rs.core.event.add
import rs.core.event.remove

class LandscapeReflection(private val context: LandscapeContext) : DisplayObjectContainer(), Renderable {
    private var ready = false
    var reflectionTexture: MpTexture? = null
        private set
    private var rendering = false
    private var reflectionBuffer: FrameBuffer? = null
    private val reflections = mutableListOf<Reflection>()
    private var disposeWhenRemoved = false
    val isReady: Boolean
        get() = this.ready

    /**
     * One mirrored display object: offset shifts the mirror line from the object's pivotY, and
     * alpha is handed to the renderer while the object is drawn.
     */
    open class Reflection(val dob: DisplayObject) {
        open val offset = 0f
        var alpha = 1f
    }

    init {
        name = "landscapeReflection"
    }

    /**
     * The LandscapeReflection tracks renderer size changes itself.
     */
    private fun onRendererResize() {
        // Deferred to the next frame start and skipped if the container was disposed in the
        // meantime, so the buffer is resized between frames and not rebuilt after doDispose.
        checkNotNull(stage).renderer.postFrameStartTask {
            if (!this.isDisposed) {
                updateFramebuffer()
            }
        }
    }

    private fun onSurfaceDropped() {
        checkNotNull(stage).renderer.postFrameStartTask {
            if (!this.isDisposed) {
                reflectionBuffer?.destroy()
                reflectionBuffer = null
                updateFramebuffer()
            }
        }
    }

    private fun updateFramebuffer() {
        val stage = stage ?: return
        val renderer = stage.renderer
        val width = renderer.viewWidth
        val height = renderer.viewHeight
        // Requires reflectionTexture, which the frame-start task posted by doStageAdded creates
        // before it first calls this.
        checkNotNull(reflectionTexture).setSize(width, height)
        val frameBuffer = reflectionBuffer
        if (frameBuffer == null) {
            val fbo = FrameBuffer(renderer, width, height)
            // Unbound right after creation so that the new buffer does not stay bound as the
            // current render target.
            fbo.unbind()
            reflectionBuffer = fbo
        } else {
            frameBuffer.resize(width, height)
        }
    }

    fun addReflection(reflection: Reflection) {
        reflections += reflection
    }

    fun removeReflection(reflection: Reflection) {
        reflections -= reflection
    }

    override fun render(renderer: GlRenderStage) {
        // Both exist only after the first frame-start task from doStageAdded has run, which
        // isReady reports.
        val reflectionBuffer = checkNotNull(this.reflectionBuffer)
        val reflectionTexture = checkNotNull(this.reflectionTexture)
        reflectionBuffer.bind()
        reflectionBuffer.attachTexture(0, reflectionTexture, true)
        if (DebugFlags.enabled) {
            reflectionBuffer.checkErrors("LandscapeReflection.render()")
        }
        val rgb = context.colors.background
        // Splits 0xRRGGBB into channels, e.g. 0x336699 gives r=51, g=102, b=153, and the buffer is
        // then cleared with alpha 1.
        val r = rgb shr 16 and 0xFF
        val g = rgb shr 8 and 0xFF
        val b = rgb and 0xFF
        GLES20.glClearColor(r / 255f, g / 255f, b / 255f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        rendering = true
        renderer.requestRedraw()

        for (reflection in reflections) {
            val displayObject = reflection.dob
            // The mirror line is the object's pivot plus offset, converted to global coordinates;
            // only its y is used.
            val point = Point2(0f, displayObject.pivotY + reflection.offset)
            displayObject.localToGlobal(point, point)
            val y = point.values[1]
            val matrix = MatrixUtils.create()
            val m = matrix
            MatrixUtils.setIdentity(m)
            // Mirror vertically around the reflection line
            m[2] = 0f
            m[4] = -1f
            m[5] = 2 * y
            val rect = displayObject.worldClipRect
            var top = rect.y
            var bottom = top + rect.height
            // Reflects the clip edges across y, e.g. with y=100, rect.y=60 and height 30: top 60
            // becomes 140, bottom 90 becomes 110, so the mirrored rect starts at 110 with height
            // 30.
            top = y - (top - y)
            bottom = y - (bottom - y)
            val touchDispatcher = Rect2()
            touchDispatcher.copyFrom(rect)
            touchDispatcher.y = bottom
            touchDispatcher.height = top - bottom
            // These renderer fields apply only to this one draw call and are reset right after it,
            // so later drawing is unaffected.
            renderer.tmpMatrix = matrix
            renderer.touchDispatcher = touchDispatcher
            renderer.zoom = reflection.alpha
            renderer.renderDisplayObject(displayObject)
            renderer.tmpMatrix = null
            renderer.touchDispatcher = null
            renderer.zoom = 1f
        }
        renderer.clearRedrawRequest()
        rendering = false
        reflectionBuffer.unbind()
    }

    override fun doDispose() {
        // Frees the texture and framebuffer; the frame-start tasks check isDisposed, so they do
        // not recreate these afterwards.
        reflectionTexture?.release()
        reflectionBuffer?.destroy()
    }

    override fun doStageAdded() {
        val renderer = checkNotNull(stage).renderer
        val textureManager = renderer.textureManager
        val width = renderer.viewWidth
        val height = renderer.viewHeight
        renderer.postFrameStartTask {
            if (!this.isDisposed) {
                // The texture is created only once, sized to the view at the time of adding;
                // updateFramebuffer then sets it to the current view size.
                if (reflectionTexture == null) {
                    reflectionTexture = MpTexture("landscape reflection", textureManager, width, height, 4, 28, 0)
                }
                updateFramebuffer()
                ready = true
            }
        }
        // These listeners are paired with the removals in doStageRemoved.
        renderer.resizeEvent.add(::onRendererResize)
        renderer.renderEvent.add(::onSurfaceDropped)
    }

    override fun doStageRemoved() {
        val renderer = checkNotNull(stage).renderer
        renderer.resizeEvent.remove(::onRendererResize)
        renderer.renderEvent.remove(::onSurfaceDropped)
        if (disposeWhenRemoved && !this.isDisposed) {
            dispose()
        }
    }
}

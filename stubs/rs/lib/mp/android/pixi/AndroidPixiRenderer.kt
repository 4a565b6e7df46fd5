// Stand-in for the program's Android GL renderer, which draws the stage with OpenGL ES on the GL
// thread of a GLSurfaceView. This one is headless: it runs the same frames on a thread of its own
// (the "GL thread": frame ticks, the ticker, the GL thread queue, the stage's frame updates and the
// batch renderer's draw calls), with no GL context, so GL calls go nowhere.
package rs.lib.mp.android.pixi

import android.os.Handler
import android.os.HandlerThread
import gl.AssetLoader
import gl.Gl
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.BatchRenderer
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.MpTextureManager

class AndroidPixiRenderer(name: String) : GlRenderStage(name) {
    private val glThread = HandlerThread("gl-$name").apply { start() }
    private val handler = Handler(glThread.looper)
    private var isRunning = false

    private val frame = object : Runnable {
        override fun run() {
            if (!isRunning || isDisposed()) return
            if (!isFrozen) tick()
            handler.postDelayed(this, (1000 / frameRate.coerceAtLeast(1)).toLong())
        }
    }

    init {
        Gl.isHeadless = true
        threadController = ThreadController(glThread.looper)
        renderBatch = BatchRenderer(this)
        // Nothing to load without a GL context.
        setAssetLoader(object : AssetLoader {
            override fun isLoading(): Boolean = false
        })
    }

    override fun createTextureManager(): MpTextureManager = MpTextureManager(this)

    override fun isPostRenderRequired(): Boolean = false

    override fun invalidate() {
        requestRedraw()
    }

    /** Starts the frames; the stage must be set (on the GL thread) first. */
    fun start() {
        threadController.post {
            if (isRunning) return@post
            isRunning = true
            setActive(true)
            handler.post(frame)
        }
    }

    fun stop() {
        threadController.post {
            isRunning = false
            setActive(false)
            handler.removeCallbacks(frame)
        }
    }

    /** Whether the owner should dispose what it keeps for this renderer: not once it is disposed. */
    fun shouldDispose(): Boolean = !isDisposed()

    override fun dispose() {
        isRunning = false
        handler.removeCallbacks(frame)
        super.dispose()
        glThread.quitSafely()
    }
}

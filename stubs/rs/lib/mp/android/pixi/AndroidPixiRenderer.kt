// Stand-in for the program's Android GL renderer, which draws the stage with OpenGL ES on the GL
// thread of a GLSurfaceView. This one is headless: it runs the same frames (frame ticks, the ticker,
// the GL thread queue, the stage's frame updates and the batch renderer's draw calls) on the main
// thread, where the window builds its stage, with no GL context, so GL calls go nowhere and a read
// of the drawn pixels (a screenshot) gives a blank bitmap of the asked size.
package rs.lib.mp.android.pixi

import android.os.Handler
import android.os.Looper
import gl.AssetLoader
import gl.Gl
import rs.lib.mp.pixi.BatchRenderer
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.MpTextureManager

class AndroidPixiRenderer(name: String) : GlRenderStage(name) {
    private val handler = Handler(Looper.getMainLooper())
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
        // Its own controller on the main looper: disposing the renderer disposes only this one. Its
        // blocks run ahead of the main thread's waiting messages, as on a GL thread of its own.
        threadController = rs.core.thread.ThreadController(Looper.getMainLooper(), ahead = true)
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

    /** The frames run. */
    fun isStarted(): Boolean = isRunning

    /** Whether the owner should dispose what it keeps for this renderer: not once it is disposed. */
    fun shouldDispose(): Boolean = !isDisposed()

    /** Stops the frames and lets go of the stage: its controls leave it as it is disposed. */
    override fun dispose() {
        isRunning = false
        handler.removeCallbacks(frame)
        stage.dispose()
        super.dispose()
    }
}

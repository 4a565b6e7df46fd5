// Stand-in for the live wallpaper engine's GL surface (a GLSurfaceView that draws into the engine's
// surface on its GL thread, which app.talbera.GlThreadQueue queues work to). Headless: its GL
// thread is the headless renderer's, the main looper, so queued events run there, and a render
// request asks the renderer for a frame. It has no GL thread of its own to start or stop.
package render

import android.content.Context
import android.opengl.GLSurfaceView
import rs.lib.mp.android.pixi.AndroidPixiRenderer

class HeadlessGlSurfaceView(context: Context, private val renderer: AndroidPixiRenderer) : GLSurfaceView(context) {
    override fun queueEvent(r: Runnable) {
        renderer.threadController.post { r.run() }
    }

    override fun requestRender() {
        renderer.invalidate()
    }
}

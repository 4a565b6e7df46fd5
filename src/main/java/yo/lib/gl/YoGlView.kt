package yo.lib.gl

import android.app.Activity
import android.opengl.GLSurfaceView
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import weather2.WeatherStage

/**
 * A view showing a weather stage of the program's own engine, drawn by its renderer (the headless
 * renderer stand-in under Robolectric). [onGlSurfaceCreated] starts the renderer and calls
 * [doGlSurfaceCreated]; [dispose] calls [doDispose] and releases the renderer.
 */
abstract class YoGlView(activity: Activity) : GLSurfaceView(activity) {
    val renderer = AndroidPixiRenderer("yoGlView")
    val stage = WeatherStage(renderer).also { renderer.stage = it }

    protected abstract fun doGlSurfaceCreated()

    protected open fun doDispose() {}

    fun onGlSurfaceCreated() {
        renderer.start()
        doGlSurfaceCreated()
    }

    fun dispose() {
        doDispose()
        renderer.dispose()
    }
}

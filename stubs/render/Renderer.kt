// Stand-in for the program's host-wide GL set-up, made once by the host with the application
// (the engine's GL library and shared GL state, told when the system's night mode flips). The GL
// views here are headless (AndroidPixiRenderer, RenderSurfaceView), so this one only records its
// state.
package render

import android.content.Context
import rs.core.p

class Renderer(val context: Context) {
    var isInitialized = false
        private set

    /** Runs once the model has loaded, before the first GL view. */
    fun init() {
        isInitialized = true
    }

    fun onNightModeChanged() {
        p("Renderer", "night mode changed")
    }
}

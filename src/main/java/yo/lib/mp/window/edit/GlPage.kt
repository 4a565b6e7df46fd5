/*
 * Base for edit pages whose setup and teardown run on the GL thread. doStart and doFinish post
 * glStart and glFinish to glThreadController; these set isGlRunning and then call the doGlStart
 * and doGlFinish hooks that subclasses override. The getters reach the HUD screen, the landscape
 * and its nest through host.win.glView.
 */
package yo.lib.mp.window.edit

import app.landscape2.Landscape
import app.landscape2.LandscapeView2
import app.screen2.LandscapeHudView
import rs.lib.mp.pixi.ColorQuad

abstract class GlPage(val title:String): Page() {

    var isGlRunning = false

    private fun glFinish() {
        isGlRunning = false
        doGlFinish()
    }

    private fun glStart() {
        isGlRunning = true
        doGlStart()
    }

    override fun doFinish() {
        glThreadController.post { glFinish() }
    }

    override fun doStart() {
        glThreadController.post { glStart() }
    }

    val glass: ColorQuad
        get() {
            return screen.sideHudAlpha
        }

    protected val landscape: Landscape
        get() {
            return screen.getLandscape()
        }

    protected val landscapeNest: LandscapeView2
        get() {
            return screen.rootView.landscapeNest
        }

    val screen: LandscapeHudView
        get() {
            return host.win.glView.screen
        }

    protected open fun doGlFinish() {}

    protected open fun doGlStart() {
    }

    /**
     * Called by layout().
     */
    protected open fun doLayout() {
    }

    fun layout() {
        // Pending posted GL work, such as glStart, is flushed before doLayout reads page state.
        glThreadController.flush()
        doLayout()
    }

    fun onAfterScreenLayout() {
        glThreadController.flush()
        layout()
    }
}

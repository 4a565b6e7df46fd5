/*
 * Adapts a RenderSurfaceView to BaseScreen: the view's renderer serves as the GL stage, its touch
 * events go to dispatchEvent, and its Android focus is combined with an explicit focus flag. The
 * combined focus reaches the stage's focus manager only once the screen is preloaded and present,
 * and is applied on the stage thread. The touch listener added in init is removed on dispose.
 */
package landscape.view

import app.hud.FocusManager
import app.preload.WindowPreloadTask
import app.screen.BaseScreen
import app.screen2.LandscapeHudView
import app.startup.AndroidWindow
import render.RenderSurfaceView
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.RsMotionEvent

class GlStageView(
    awin: AndroidWindow,
    val glSurfaceView: RenderSurfaceView,
    clientItem: String,
) : BaseScreen(awin, clientItem) {

    private var focused = true

    val androidRenderer: AndroidPixiRenderer
        get() = this.glStage as AndroidPixiRenderer

    override val glStage: GlRenderStage
        get() = this.glSurfaceView.renderer

    val controller: LandscapeHudView
        get() = this.screen

    fun setFocus(focused: Boolean) {
        setFocusState(focused)
    }

    override fun onPreload(preloadTask: WindowPreloadTask) {
    }

    override fun onDispose() {
        // The wait screen controller is disposed only when the renderer reports it should be.
        if (androidRenderer.shouldDispose()) {
            waitScreenController.dispose()
        }
        glSurfaceView.onTouch.remove(::onTouch)
        glSurfaceView.dispose()
    }

    init {
        glSurfaceView.onTouch.add(::onTouch)
        glSurfaceView.setOnFocusChangeListener { _, _ -> updateFocus() }
    }

    private fun onTouch(event: RsMotionEvent?) {
        dispatchEvent(event as RsMotionEvent)
    }

    private fun setFocusState(focused: Boolean) {
        // Repeating the current value skips the update.
        if (this.focused == focused) return
        this.focused = focused
        updateFocus()
    }

    /**
     * Runs from both setFocusState and the view's focus listener; the window counts as focused
     * only when the flag allows it and the surface view holds focus.
     */
    private fun updateFocus() {
        if (!isScreenPreloaded || !hasScreen) return
        val screen = screen
        val stage = screen.stage ?: return
        val focusManager = stage.touchSystem.focusManager
        val windowFocused = focused && glSurfaceView.hasFocus()
        // the focus manager is updated on the stage thread
        stage.threadController.post { applyStageFocus(focusManager, windowFocused) }
    }

    private fun applyStageFocus(focusManager: FocusManager, windowFocused: Boolean) {
        focusManager.windowHasFocus = windowFocused
    }
}

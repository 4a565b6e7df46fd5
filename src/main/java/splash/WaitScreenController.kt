package splash

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlRenderStage

/**
 * The wait screen on the window's stage while the preload runs: [view] is put on the stage and
 * shows which location is being loaded (its location controller), until the screen is disposed.
 */
class WaitScreenController(val glStage: GlRenderStage) {
    var name: String? = null

    val view = WaitScreenView()

    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun dispose() {
        isStarted = false
        view.locationController = null
        view.removeFromParent()
    }
}

/** The wait screen's display: laid out over the surface's height. */
class WaitScreenView : DisplayObjectContainer() {
    var surfaceHeight = 0

    var locationController: WaitLocationController? = null

    fun createLocationController() = WaitLocationController()
}

/** The location the wait screen names while it is loaded. */
class WaitLocationController {
    var locationId: String? = null
}

/*
 * Locks the landscape view whenever the screen reports a non-portrait orientation, following the
 * screen's orientation and state events. Adding to the stage subscribes on the background clock
 * and evaluates once at that point. Each evaluation reads isPortrait on the calling thread and
 * posts the result to the thread controller, where the lock changes only when the mode differs.
 * Removal from the stage unsubscribes, also on the background clock.
 */
package app.screen2

import app.landscape.ui.LandscapePanel as BaseLandscapePanel
import app.screen.BaseScreen
import app.thread.Clock

class LandscapePanel(screen: AppScreen) : BaseLandscapePanel(screen.landscape) {
    private var view: BaseScreen = screen.screen
    /**
     * Starts true, so a first reading of portrait changes nothing and the lock is first touched
     * when a non-portrait reading arrives.
     */
    private var portraitMode = true
    private val orientationListener: () -> Unit
    private val stateListener: () -> Unit

    init {
        orientationListener = { updateOrientation() }
        stateListener = { updateOrientation() }
    }

    override val styleName: String = "AppLandscapePanel"

    private fun subscribeStateListeners() {
        view.weather.orientationChange.add(orientationListener)
        view.weather.stateChange.add(stateListener)
        updateOrientation()
    }

    private fun unsubscribeStateListeners() {
        view.weather.orientationChange.remove(orientationListener)
        view.weather.stateChange.remove(stateListener)
    }

    private fun updateOrientation() {
        val portrait = view.weather.isPortrait()
        // The orientation is read before posting, and the posted block applies that captured
        // value.
        view.weather.threadController.post {
            setPortraitMode(portrait)
        }
    }

    private fun setPortraitMode(shouldBe: Boolean) {
        // Repeated readings of the same mode are skipped, so the lock is set only on a real
        // change.
        if (portraitMode == shouldBe) return
        portraitMode = shouldBe
        applyPortraitLock()
    }

    private fun applyPortraitLock() {
        landscapeView.setLocked(!portraitMode)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Clock.background.post { subscribeStateListeners() }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Clock.background.post { unsubscribeStateListeners() }
    }

    companion object
}

package weather2

import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.RenderStage
import weather.StatusLabel
import weathericon.WeatherIconResolver

class WeatherStage(renderer: GlRenderStage) : RenderStage(renderer) {
    val textureRepo = WeatherTextureRepo(renderer)

    private val auxiliaryLazy = lazy { createAuxiliary() }

    val auxiliary: WeatherIconResolver
        get() = auxiliaryLazy.value

    private val statusLabelLazy = lazy { createStatusLabel() }

    val statusLabel: StatusLabel
        get() = statusLabelLazy.value

    private fun createAuxiliary(): WeatherIconResolver = WeatherIconResolver()

    private fun createStatusLabel(): StatusLabel = StatusLabel()

    /**
     * The texture repo is disposed before the base stage disposal runs.
     */
    override fun doDispose() {
        getHud().getControlLayoutRegistry()?.clear()
        textureRepo.dispose()
        // Reading statusLabel or auxiliary here creates them if they were never used, so they are
        // built just to be reset or disposed.
        statusLabel.reset()
        auxiliary.dispose()
        super.doDispose()
    }

    fun handleKeyEvent(rsEvent: KeyEvent, l: Long): Boolean {
        val focusManager = getHud().getFocusManager()
        val modifiers = rsEvent.getModifiers()
        // The first focus key only makes the focus visible and consumes the event, without moving
        // focus.
        if (KeyEvent.isFocusKey(modifiers) && !focusManager.isFocusVisible()) {
            focusManager.setFocusVisible(true)
            return true
        }
        // Listeners get the key event first; if any consumes it, the focus manager never sees it.
        resizeEvents.dispatch(rsEvent)
        if (rsEvent.consumed) {
            return true
        }

        return focusManager.handleKeyEvent(rsEvent)
    }

    companion object {
        /**
         * Valid only when the current stage is a WeatherStage; any other stage throws
         * ClassCastException.
         */
        val instance: WeatherStage
            get() = RenderStage.current() as WeatherStage
    }
}

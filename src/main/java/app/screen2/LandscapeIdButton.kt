package app.screen2

import app.hud.RsButton
import app.screen.BaseScreen

/** TV button naming the landscape shown now; the screen opens that landscape when it is tapped. */
class LandscapeIdButton(private val view: BaseScreen) : RsButton() {
    private var iconPadding = 0f

    init {
        setTypeName("round-button")
        isInteractive = true
    }

    fun setIconPadding(value: Float) {
        if (iconPadding == value) return
        iconPadding = value
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        getOrCreateLabel().text = view.landscape.info?.id ?: ""
    }
}

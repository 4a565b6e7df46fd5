package app.preload

/** The egg hunt's test trigger (HUD test button, key 68): starts the hunt over, enabled. */
class EggController(private val win: AppWindow) {
    fun trigger() {
        val model = win.glView.landscapeController.context.eggHuntModel
        model.restart()
        model.isEnabled = true
    }
}

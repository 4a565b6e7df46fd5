package app.landscape2

/** Follows a controller's landscape: when its size changes, the parallax offset is worked out again. */
class LandscapeChangeListener(private val controller: LandscapeController) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        LandscapeController.onParallaxTick(controller)
    }
}

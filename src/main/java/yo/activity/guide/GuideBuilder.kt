package yo.activity.guide

/** The settings of a guide shown through AndroidGuideController.showGuide. */
class GuideBuilder(val controller: AndroidGuideController) {
    /** The user may cancel the guide. */
    var cancelable = false

    /** The guide is not shown while another guide is running. */
    var onceOnly = false
        private set

    /** The guide may be dismissed by a tap outside it. */
    var dismissible = false
        private set

    fun setOnceOnly(value: Boolean) {
        onceOnly = value
    }

    fun setDismissible(value: Boolean) {
        dismissible = value
    }
}

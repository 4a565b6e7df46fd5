/*
 * Opens the native menu on launch and then dismisses itself immediately.
 */
package tutorial

class MenuGuide(host: GuideController) : TimedGuide(host) {
    override fun onLaunch() {
        window.nativeUi.openMenu()
        dismiss()
    }
}

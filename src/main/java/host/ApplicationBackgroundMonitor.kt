package host

/**
 * Pauses the host when the program goes to the background (no activity of it started) and
 * resumes it when it comes back, following HostApp.visibilityEvent.
 */
class ApplicationBackgroundMonitor {
    private val onVisibilityChange: (Any?) -> Unit = {
        if (HostApp.hasActiveUsers()) HostApp.resume() else HostApp.pause()
    }

    fun start() {
        HostApp.visibilityEvent.add(onVisibilityChange)
    }
}

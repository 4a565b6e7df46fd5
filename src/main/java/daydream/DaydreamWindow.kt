package daydream

import android.service.dreams.DreamService
import android.view.View
import android.view.ViewGroup
import app.startup.AndroidWindow

/**
 * The screensaver's window (YoDreamService): the landscape window on the dream's view, its surface
 * in the container the service gives; it preloads once the service has set up its view.
 */
class DaydreamWindow(private val service: DreamService, rootView: View) :
    AndroidWindow(service, rootView, "daydream", null) {
    private var container: ViewGroup? = null

    override val preloadsAtOnce: Boolean
        get() = false

    fun setContainer(container: ViewGroup) {
        this.container = container
    }

    override fun createContainer(): ViewGroup = checkNotNull(container) { "no container" }

    override fun surfaceParent(): ViewGroup = createContainer()

    fun initializeView() {
        preloadTask = createPreloadTask()
    }

    fun fireResumeEvent() = resumeEvent.dispatch()

    fun onDestroy() = dispose()

    override fun doClose() = service.finish()

    /** A dream is not recreated: the window stays as it is. */
    override fun reload() {
    }
}

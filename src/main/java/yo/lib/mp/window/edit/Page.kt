package yo.lib.mp.window.edit

import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.thread.ThreadController

/**
 * A step of the landscape editor. The controller sets itself as host and starts the page; the page
 * ends with finish (onFinish is dispatched with the error, null on success) or is cancelled.
 */
abstract class Page {
    val onFinish = EventSignal()

    lateinit var host: EditLandscapeController

    private var running = false

    protected val glThreadController: ThreadController
        get() = host.win.glThreadController

    fun isRunning(): Boolean = running

    /** Whether the editor shows its Next/Finish button while this page is open. */
    open fun isNextButtonRequired(): Boolean = true

    /** Whether the screen header shows its title while this page is open. */
    open fun getShowTitle(): Boolean = true

    /** Whether the screen header shows its up (back) button while this page is open. */
    open fun getShowUpButton(): Boolean = true

    fun start() {
        check(!running) { "page is already running" }
        running = true
        doStart()
    }

    fun finish(error: RsError? = null) {
        if (!running) return
        running = false
        doFinish()
        onFinish.dispatch(error)
    }

    fun cancel() {
        if (!running) return
        running = false
        doFinish()
    }

    protected open fun doStart() {
    }

    protected open fun doFinish() {
    }
}

package app.ui2

import android.content.Intent
import app.system.SystemContext
import rs.core.RsError
import rs.core.task.RsTask
import yo.lib.mp.model.landscape.LandscapeInfo

/** Makes the intent that shares a local landscape's file (ShareController's "Landscape file" option). */
class StrollTask(private val info: LandscapeInfo) : RsTask() {
    private var resultIntent: Intent? = null

    /** The share intent; null until the task finished, or when it failed. */
    fun getResultIntent(): Intent? = resultIntent

    override fun doStart() {
        try {
            resultIntent = ShareController.getShareIntent(SystemContext.requireInstance().appContext, info)
        } catch (e: IllegalArgumentException) {
            errorFinish(RsError("error", "Landscape file can not be shared"))
            return
        }
        done()
    }
}

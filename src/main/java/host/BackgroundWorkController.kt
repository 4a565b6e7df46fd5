package host

import androidx.work.WorkManager
import app.system.SystemContext

/** Keeps the program's WorkManager records tidy: at start, the records of finished work are pruned. */
class BackgroundWorkController {
    fun start() {
        WorkManager.getInstance(SystemContext.requireInstance().appContext).pruneWork()
    }
}

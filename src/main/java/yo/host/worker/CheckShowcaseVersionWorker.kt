package yo.host.worker

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import rs.core.p
import java.util.concurrent.TimeUnit

/**
 * Checks whether the landscape showcase on the server has a newer version. The tree holds no
 * showcase model to compare with, so the check only logs that it ran.
 */
class CheckShowcaseVersionWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        p("CheckShowcaseVersionWorker.doWork()")
        return Result.success()
    }

    companion object {
        /** Runs the check once, after delayMs. */
        fun enqueue(delayMs: Long, workManager: WorkManager) {
            val request = OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker::class.java)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()
            workManager.enqueue(request)
        }
    }
}

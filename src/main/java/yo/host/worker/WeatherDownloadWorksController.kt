/*
 * Registers a periodic WorkManager job that runs WeatherDownloadWorker about once an hour, only
 * while a network is connected.
 */
package yo.host.worker

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.system.SystemContext
import java.util.concurrent.TimeUnit

/** Schedules the hourly background weather download (WeatherDownloadWorker) with WorkManager, once per install. */
class WeatherDownloadWorksController {
    fun start() {
        val request = PeriodicWorkRequestBuilder<WeatherDownloadWorker>(1, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // Because of the unique name and KEEP, calling start() again leaves an already scheduled
        // job as it is instead of replacing it.
        WorkManager.getInstance(SystemContext.requireInstance().appContext)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    companion object {
        const val WORK_NAME = "weather_download"
    }
}

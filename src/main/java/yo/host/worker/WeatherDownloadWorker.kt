package yo.host.worker

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import weather.WeatherLoadTask
import weather.WeatherStore
import yo.lib.mp.model.YoModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Background work: loads the home location's current weather and forecast into the weather cache. */
class WeatherDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val done = CountDownLatch(1)
        var ok = false
        Handler(Looper.getMainLooper()).post {
            val task = createHomeWeatherLoadTask()
            if (task == null) {
                done.countDown()
                return@post
            }
            task.onFinishCallback = {
                ok = task.error == null
                done.countDown()
            }
            task.start()
        }
        if (!done.await(5, TimeUnit.MINUTES)) return Result.retry()
        return if (ok) Result.success() else Result.retry()
    }

    companion object {
        /** The load of the home location's current weather and forecast; null while there is no home. Run on the main thread. */
        @JvmStatic
        fun createHomeWeatherLoadTask(): RsTask? {
            val homeId = YoModel.locationManager.homeId ?: return null
            val task = CompositeTask()
            task.add(WeatherLoadTask(WeatherStore.createRequest(homeId, "current")))
            task.add(WeatherLoadTask(WeatherStore.createRequest(homeId, "forecast")))
            return task
        }
    }
}

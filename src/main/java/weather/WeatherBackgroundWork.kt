package weather

import android.content.Context
import android.os.Handler
import android.os.Looper
import yo.host.worker.WeatherDownloadWorker

/** Background weather download where WorkManager is not used: the home location's weather is reloaded each hour while the process lives. */
class WeatherBackgroundWork(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            WeatherDownloadWorker.createHomeWeatherLoadTask()?.start()
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    fun start() {
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, INTERVAL_MS)
    }

    companion object {
        private const val INTERVAL_MS = 60 * 60 * 1000L
    }
}

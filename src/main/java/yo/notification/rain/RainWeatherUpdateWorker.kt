package yo.notification.rain

import android.content.Context
import androidx.work.WorkManager

/** The background check for coming rain, scheduled with WorkManager under the unique name "rain_weather_update". */
object RainWeatherUpdateWorker {
    const val WORK_NAME = "rain_weather_update"

    @JvmStatic
    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}

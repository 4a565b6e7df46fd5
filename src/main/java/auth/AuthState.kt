package auth

import app.location.LocationModel
import rs.core.task.RsTask
import weather.WeatherLoadTask
import weather.WeatherStore

/**
 * The weather state of the location a screen shows: [update] asks for fresh current weather,
 * [locationLoader] makes the load tasks (the screen's debug loader repeats them).
 */
class AuthState(private val locationModel: LocationModel) {
    val locationLoader = LocationWeatherLoader(locationModel)

    /**
     * Starts a load of the current weather, after [delayMs] when it is positive. Every load goes
     * to the server, so [force] asks nothing more.
     */
    fun update(force: Boolean, delayMs: Int, background: Boolean) {
        val task = locationLoader.load(force, delayMs.toLong(), background)
        if (delayMs > 0) {
            locationModel.threadGuard.postDelayed({ task.start() }, delayMs.toLong())
        } else {
            task.start()
        }
    }
}

/** Makes current-weather load tasks for the location of [locationModel]. */
class LocationWeatherLoader(private val locationModel: LocationModel) {
    /**
     * A task loading the current weather, fresh or not with [force]; [background] marks a load the user did not ask for.
     * The caller starts it, [delayMs] is left to the caller.
     */
    fun load(force: Boolean, delayMs: Long, background: Boolean): RsTask {
        val request = WeatherStore.createRequest(locationModel.requireInfo().id, "current")
        request.clientItem = locationModel.clientItem
        request.background = background
        return WeatherLoadTask(request).also { it.forceUpdate = force }
    }
}

/*
 * Loads current weather for locations in the background and reports, per resolved id, whether it
 * is loading, failed or available. load creates a WeatherLoadTask per id, keeps it in tasks and
 * runs it in a shared ThrottledTaskGroup; the id of a finished task is dispatched on signal, after
 * which getWeather reads the cached record. The group reference is cleared when the group
 * finishes, so the next load starts a new group.
 */
package app.weather

import astro.WeatherEngine
import time.Clock
import weather.WeatherFormatter
import weather.WeatherIconResolver
import weather.WeatherLoadTask
import weather.WeatherStore
import records.WeatherRecord
import records.WeatherRecordLoaded
import app.location.LocationInfo
import app.location.LocationInfoCache
import rs.core.MpLogger
import rs.core.d
import rs.core.event.BooleanSignal
import rs.core.event.Event
import rs.core.task.TaskEvent
import rs.core.task.ThrottledTaskGroup
import time.units.DelegateFactory
import yo.lib.mp.model.YoModel

class WeatherLoadController {
    private val signal = BooleanSignal()
    /**
     * Keyed by resolved id; entries outlive their tasks until cancel or removeFinished removes
     * them, which isLoading and isLoadFailed rely on.
     */
    private val tasks = HashMap<String, WeatherLoadTask>()
    /**
     * Kept as fields so that add and remove receive the same reference.
     */
    private val onLoadFinished = ::handleTaskFinished
    private val onTaskFinished = ::onLoadStopped
    private var loadTask: ThrottledTaskGroup? = null
    /**
     * Lazy and mutated by setTime, so calls into isBelowThreshold must not interleave.
     */
    private val engine: WeatherEngine by lazy {
        WeatherEngine()
    }
    private val iconResolver = WeatherIconResolver()

    fun dispose() {
        signal.removeAll()
        for ((_,task) in tasks) {
            task.onFinishSignal.remove(onLoadFinished)
        }
        tasks.clear()
        val loadTask = loadTask
        if (loadTask != null) {
            loadTask.onFinishSignal.remove(onTaskFinished)
            this.loadTask = null
        }

    }

    fun getSignal(): BooleanSignal {
        return signal
    }

    /**
     * Returns null when no record exists, the record is not loaded, or LocationInfoCache lacks the
     * id; the icon also depends on the nightTime flag computed at the current clock time.
     */
    fun getWeather(resolvedId: String): Weather? {
        DelegateFactory.assertThread()
        val record = findWeather(resolvedId)?: return null
        if (!record.isLoaded) return null
        record as WeatherRecordLoaded
        val temper = record.weather
        val weather = WeatherFormatter.formatTemperature(temper, false);
        val locationInfo = LocationInfoCache.find(resolvedId) ?: return null
        val nightTime = isBelowThreshold(Clock.now(), locationInfo)
        val iconIndex = iconResolver.resolveIcon(temper, nightTime)
        return Weather(weather, iconIndex, record.isUpdated())
    }

    /**
     * A finished unsuccessful task counts as failed; otherwise the cached record decides, so a
     * record with an error or one not yet loaded counts as failed even while its task is still
     * running.
     */
    fun isLoadFailed(resolvedId: String): Boolean {
        DelegateFactory.assertThread()
        val task = tasks[resolvedId]
        if (task == null) return false
        if (task.isFinished() && !task.isSuccess()) return true
        val record = findWeather(resolvedId)
        if (record == null) return false
        return record.error != null || !record.isLoaded
    }

    fun isLoading(resolvedId: String): Boolean {
        DelegateFactory.assertThread()
        val task = tasks[resolvedId]
        if (task == null) return false
        return !task.isFinished()
    }

    /**
     * The map key is the resolved id, but the request uses abstractId; with MpLogger.rd set, a
     * repeated id fails the check, and otherwise it is skipped.
     */
    fun load(abstractId: String) {
        DelegateFactory.assertThread()
        val id = YoModel.locationManager.resolveId(abstractId)
        checkNotNull(id)
        if (MpLogger.rd) {
            check(tasks.containsKey(id) == false) { "Already loaded" }
        }
        if (!tasks.containsKey(id)) {
            d("WeatherLoadController", "loadWeather: $abstractId")
            val request = WeatherStore.createRequest(abstractId, "current")
            request.background = true
            request.source = "favoriteLocations"
            val task = WeatherLoadTask(request)
            task.onFinishSignal.add(onLoadFinished)
            tasks[id] = task
            // A running group just receives the task; only a new, unstarted group gets the
            // one-shot finish listener and is started.
            val tasksGroup = loadTask ?: ThrottledTaskGroup(3).apply {
                setName("LocationSearch.WeatherLoadTask")
            }
            tasksGroup.add(task)
            if (!tasksGroup.isStarted()) {
                tasksGroup.onFinishSignal.addOnce(onTaskFinished)
                loadTask = tasksGroup
                tasksGroup.start()
            }
        }
    }

    /**
     * Forgets the task without a dispatch; isLoading and isLoadFailed then return false for that
     * id.
     */
    fun cancel(resolvedId: String) {
        DelegateFactory.assertThread()
        val task = tasks.get(resolvedId) ?: return
        task.onFinishSignal.remove(onLoadFinished)
        tasks.remove(resolvedId)
    }

    /**
     * One pass over tasks: unfinished tasks stay, failed ones are removed, finished ones whose
     * record isUpdated() stay, and the rest are removed.
     */
    fun removeFinished() {
        val it = tasks.iterator()

        while (true) {
            while (it.hasNext()) {
                val e = it.next();
                val locationId = e.key
                val t = e.value;
                if (!t.isFinished()) {
                    continue
                }
                if (isLoadFailed(locationId)) {
                    it.remove()
                    continue
                }
                val weather = findWeather(locationId)
                if (weather != null && weather.isUpdated()) continue
                it.remove()
            }
            return
        }
    }

    private fun handleTaskFinished(e: Event) {
        if (e !is TaskEvent) throw IllegalStateException("Check failed.")
        val task = e.getTask()
        if (task == null) throw IllegalStateException("Required value was null.")
        onWeatherLoaded(task as WeatherLoadTask)
    }

    private fun findWeather(resolvedId: String): WeatherRecord? {
        val weatherRequest = WeatherStore.createRequest(resolvedId, "current")
        return WeatherStore.getCache().findRecord(weatherRequest, false)
    }

    private fun onWeatherLoaded(task: WeatherLoadTask) {
        DelegateFactory.assertThread()
        // Looks the task up by identity, so a task already removed from tasks dispatches nothing.
        val locationId = tasks.entries.firstOrNull { it.value === task }?.key
        if (locationId != null) {
            signal.dispatch(locationId)
        }
    }

    /**
     * getWeather uses a below-zero elevation at the location's earth position as nightTime.
     */
    private fun isBelowThreshold(millis: Long, locationInfo: LocationInfo): Boolean {
        with(engine) {
            setTime(millis)
            val thresholds = this@with.calculate(locationInfo.getEarthPosition())
            return thresholds.elevation < 0.0
        }

    }

    private fun onLoadStopped(e: Event) {
        DelegateFactory.assertThread()
        loadTask = null
    }
}

package weathercells

import app.location.LocationModel
import kotlinx.serialization.json.jsonObject
import loading.LoadState
import loading.StateValue
import radar.tile.RadarFrame
import records.WeatherRecordLoaded
import rs.core.json.JsonHelper
import rs.core.task.TaskEvent
import time.Clock
import weather.WeatherLoadTask
import weather.WeatherRequest
import yo.radar.view.WeatherCellsBar

/** A cell over the radar's time line: the forecast temperature at a frame's time ("" when the forecast has none). */
class WeatherCell(val time: Long, val label: String)

/**
 * The weather cells over the radar's time line: loads the location's forecast and gives one cell
 * per radar frame, with the temperature of the forecast interval the frame falls in.
 */
class WeatherCellsController {
    private val state = StateValue(LoadState.INITIALIZED)
    private lateinit var locationModel: LocationModel
    private var intervals: List<kotlinx.serialization.json.JsonObject> = emptyList()
    private var frames: List<RadarFrame> = emptyList()
    private var bar: WeatherCellsBar? = null
    private var task: WeatherLoadTask? = null
    private var landscape = false

    fun getState(): StateValue<LoadState> = state

    fun getLocationModel(): LocationModel = locationModel

    fun setLocationModel(model: LocationModel) {
        locationModel = model
    }

    fun setLandscape(value: Boolean) {
        landscape = value
    }

    fun load() {
        val id = locationModel.locationId ?: return
        state.setValue(LoadState.PROGRESS)
        val task = WeatherLoadTask(WeatherRequest(id, "forecast"))
        task.onFinishCallback = { _: TaskEvent -> onLoaded(task) }
        this.task = task
        task.start()
    }

    private fun onLoaded(task: WeatherLoadTask) {
        if (this.task !== task) return
        val record = task.record as? WeatherRecordLoaded
        if (record == null) {
            state.setValue(LoadState.ERROR)
            return
        }
        intervals = JsonHelper.getArray(record.weather, "intervals")?.map { it.jsonObject } ?: emptyList()
        state.setValue(LoadState.SUCCESS)
    }

    fun setFrames(frames: List<RadarFrame>) {
        this.frames = frames
    }

    fun attachBar(bar: WeatherCellsBar) {
        this.bar = bar
    }

    fun getWeatherCells(): List<WeatherCell> = frames.map { frame ->
        // The interval the frame falls in; frames before the forecast's first interval take that one.
        val interval = intervals.firstOrNull { frame.time < Clock.parse(JsonHelper.getString(it, "end")) }
        val temperature = JsonHelper.getObjectAtPath(interval, "temperature")?.let { JsonHelper.getString(it, "value") }
        WeatherCell(frame.time, temperature?.let { "${it.toFloat().toInt()}°" } ?: "")
    }

    fun dispose() {
        task?.cancel()
        task = null
        bar = null
    }
}

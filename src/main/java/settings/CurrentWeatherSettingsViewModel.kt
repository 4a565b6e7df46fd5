package settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.download.IdEncoder
import i18n.Localizer
import kotlinx.serialization.json.JsonObject
import params.Params
import rs.core.json.JsonDownloadTask
import rs.core.json.JsonHelper
import server.ServerConfig
import state.DialogState
import state.NavigationState
import state.ResultData
import state.SubmitStatus
import util.Args
import weather.WeatherStore
import yo.lib.mp.model.YoModel

/**
 * The provider list of one kind of weather ("requestId" argument: "current", the default, or
 * "forecast") for a location ("locationId", the selected one by default): the weather services
 * (feeds) and the stations near the location that the server offers, loaded from it. Picking one
 * makes it the location's provider in WeatherStore, which has the location's weather loaded again.
 */
class CurrentWeatherSettingsViewModel : ViewModel() {
    private val title = MutableLiveData<String>()
    private var requestId = "current"
    private var locationId = YoModel.locationManager.selectedId
    private var status = SubmitStatus.IDLE
    private val feedHeader = HeaderItem(Localizer.translate("Weather services"))
    private val stationHeader = HeaderItem(Localizer.translate("Weather stations"))
    private val footer = ListItem(WaveTask.TYPE_FOOTER)
    private var feedItems: List<ListItem> = emptyList()
    private var stationItems: List<SlideMath> = emptyList()
    private var loadTask: JsonDownloadTask? = null

    private var onItemClicked: ((ListItem) -> Unit)? = null
    private var onItemsChanged: (() -> Unit)? = null
    private var onMapRequested: ((NavigationState) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null

    fun title(): LiveData<String> = title

    fun setOnItemClicked(listener: (ListItem) -> Unit) {
        onItemClicked = listener
    }

    /** The view model reports load errors in the list (ErrorItem), not in a dialog. */
    fun setOnLoadStateChanged(listener: (DialogState) -> Unit) {
    }

    fun setOnMessageChanged(listener: (String) -> Unit) {
    }

    fun setOnUrlClicked(listener: (String) -> Unit) {
    }

    fun setOnMapRequested(listener: (NavigationState) -> Unit) {
        onMapRequested = listener
    }

    fun setOnScrollToItem(listener: (ListItem) -> Unit) {
    }

    fun setOnSupportRequested(listener: () -> Unit) {
    }

    fun setOnConfirmRequested(listener: (DialogState) -> Unit) {
    }

    fun setOnFinish(listener: () -> Unit) {
        onFinish = listener
    }

    fun setOnItemsChanged(listener: () -> Unit) {
        onItemsChanged = listener
    }

    fun setArguments(params: Params?) {
        requestId = params?.getString("requestId") ?: "current"
        locationId = params?.getString("locationId") ?: YoModel.locationManager.selectedId
        title.value = Localizer.translate(if (requestId == "forecast") "Weather forecast" else "Current weather")
        footer.title = Localizer.translate("The weather of the chosen service is loaded at once.")
        load()
    }

    fun status(): SubmitStatus = status

    fun feedHeader(): HeaderItem = feedHeader

    fun stationHeader(): HeaderItem = stationHeader

    fun footer(): ListItem = footer

    fun feedItems(): List<ListItem> = feedItems

    fun stationItems(): List<SlideMath> = stationItems

    fun onFeedItemClicked(item: ListItem) = select(item)

    fun onStationItemClicked(item: ListItem) = select(item)

    fun onStationSelected(item: SlideMath) = select(item)

    /** A station's place: the stations map opens on it (request 11), and may pick it. */
    fun onStationHeaderItemClicked(item: ListItem) {
        val station = item as? SlideMath ?: return
        onMapRequested?.invoke(NavigationState(11, Args(mapOf("stationId" to station.stationId, "name" to station.title))))
    }

    fun onActivityResult(result: ResultData) {
        if (result.requestCode != 11) return
        val stationId = result.data["stationId"] as? String ?: return
        stationItems.firstOrNull { it.stationId == stationId }?.let { select(it) }
    }

    fun onRefresh() = load()

    fun onRetry() = load()

    /** The rows are drawn again for the new licence. */
    fun onLicenseChanged() {
        onItemsChanged?.invoke()
    }

    /** No dialog is asked for, so there is none to answer. */
    fun confirmDialog() {
    }

    fun dismissDialog() {
    }

    /** The list has no inner state to close: back leaves the screen. */
    fun consumeBackPress(): Boolean = false

    private fun select(item: ListItem) {
        val providerId = item.id ?: return
        WeatherStore.setProviderId(locationId, requestId, providerId)
        markSelected()
        onItemClicked?.invoke(item)
        onFinish?.invoke()
    }

    private fun markSelected() {
        val selected = WeatherStore.getProviderId(locationId, requestId)
        for (item in feedItems + stationItems) item.isSelected = item.id == selected
    }

    /** Loads the providers the server offers for the location: {"providers": [...], "stations": [...]}. */
    private fun load() {
        loadTask?.cancel()
        val resolvedId = YoModel.locationManager.resolveId(locationId) ?: locationId
        val url = ServerConfig.newBuilder(null).append("&request=providers&kind=").append(requestId)
            .append("&id=").append(IdEncoder.encode(resolvedId)).append("&output=json").append(ServerConfig.urlSuffix())
        val task = JsonDownloadTask(url.toString())
        task.onFinishCallback = { _ -> onLoadFinish(task) }
        loadTask = task
        status = SubmitStatus.PROGRESS
        onItemsChanged?.invoke()
        task.start()
    }

    private fun onLoadFinish(task: JsonDownloadTask) {
        if (task.isCancelled) return
        loadTask = null
        val json = task.json as? JsonObject
        if (task.error != null || json == null) {
            status = SubmitStatus.ERROR
            onItemsChanged?.invoke()
            return
        }
        feedItems = JsonHelper.getArray(json, "providers").orEmpty().map { node ->
            ListItem(WaveTask.TYPE_FEED).also { readItem(it, node as JsonObject) }
        }
        stationItems = JsonHelper.getArray(json, "stations").orEmpty().map { node ->
            node as JsonObject
            SlideMath(JsonHelper.getString(node, "id") ?: "", JsonHelper.getFloat(node, "distance")?.toDouble() ?: 0.0).also {
                readItem(it, node)
                it.summary = Localizer.format("{0} km", Math.round(it.distanceKm))
                it.id?.let { id -> WeatherStore.stationNames[id] = it.title }
            }
        }
        markSelected()
        status = SubmitStatus.SUCCESS
        onItemsChanged?.invoke()
    }

    private fun readItem(item: ListItem, node: JsonObject) {
        item.id = JsonHelper.getString(node, "providerId") ?: JsonHelper.getString(node, "id")
        item.title = JsonHelper.getString(node, "name") ?: item.id ?: ""
    }

    override fun onCleared() {
        loadTask?.cancel()
    }
}

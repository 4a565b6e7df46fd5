package app.location

import rs.core.event.DeltaEvent
import rs.core.event.EventSignal

/**
 * The location a view shows: its id and info (from [LocationInfoCache]). Changes are dispatched on
 * [changeSignal] as a DeltaEvent carrying a [LocationDelta].
 */
class LocationModel {
    @JvmField
    val changeSignal = EventSignal()

    var locationId: String? = null
        private set

    private var info: LocationInfo? = null

    private val infoListener: (Any?) -> Unit = { value ->
        val delta = LocationDelta()
        delta.infoDelta = value as? LocationInfoUpdate
        changeSignal.dispatch(DeltaEvent("change", delta))
    }

    fun info(): LocationInfo? = info

    /** Switches to [id]; its info is the cached one (null while it is not loaded). */
    fun select(id: String?) {
        if (locationId == id && info != null) return
        info?.onChange?.remove(infoListener)
        locationId = id
        val i = LocationInfoCache.get(id)
        info = i
        i?.onChange?.add(infoListener)
        val delta = LocationDelta()
        delta.all = true
        delta.idChanged = true
        changeSignal.dispatch(DeltaEvent("change", delta))
    }

    fun dispose() {
        info?.onChange?.remove(infoListener)
        info = null
        changeSignal.removeAll()
    }
}

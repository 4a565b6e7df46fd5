/*
 * Getter-, setter- and find-style forms of properties and calls that the radar fragment uses; each
 * one reads, writes or calls the single member it names.
 */
package app.radar.fragment

import radar.tile.TileParams
import radar.tile.TileParamsWithState
import tiles.TileState

internal fun TileParamsWithState.getState(): TileState = state

/**
 * Returns the receiver itself, typed as its TileParams supertype.
 */
internal fun TileParamsWithState.getParams(): TileParams = this

internal val yo.radar.view.TimeLineSeekBar.seekBarWithLabel: yo.radar.view.SeekBarWithLabel
    get() = getSeekBarWithLabel()

internal fun androidx.fragment.app.Fragment.findView(id: Int): android.view.View = requireView().findViewById(id)

/**
 * The receiver is ignored: this always returns the YoModel object.
 */
internal fun host.HostApp.getModel(): yo.lib.mp.model.YoModel = yo.lib.mp.model.YoModel

internal fun yo.lib.mp.model.YoModel.getLocationManager(): app.location.LocationManager = locationManager

/**
 * Selects the location by calling select with the id.
 */
internal fun app.location.LocationModel.setLocationId(id: String) = select(id)

internal fun app.location.LocationModel.getLocationInfo(): app.location.LocationInfo? = info()

/** The place's offset from GMT, hours. */
internal fun app.location.LocationInfo.getTimeZone(): Float = offset()

internal fun yo.lib.mp.model.ad.BannerController.setPortraitOrientation(value: Boolean) {
    isPortraitOrientation = value
}

internal fun yo.lib.mp.model.ad.BannerController.setWindowStopped(value: Boolean) {
    isWindowStopped = value
}

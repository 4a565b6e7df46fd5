package maps

import android.app.Activity
import android.view.ViewGroup
import android.widget.Toast
import mapview.PlainMapView
import rs.core.event.EventSignal

/**
 * The program's map: the map view of the map SDK (mapview), created into a container of the
 * activity, with the camera, markers and tile overlays the radar uses.
 */
class YoMap(private val activity: Activity) {
    val onMapReady = EventSignal()
    val uiSettings = UiSettings()
    private val view = PlainMapView(activity)
    val mapProjection = MapProjection(view)

    /** Radar tiles are drawn over the map with their own transparency. */
    val applyTransparencyToTiles = true

    /** The map service is part of the map SDK here. */
    val isMapServiceAvailable = true

    val zoom: Float
        get() = view.zoom

    val visibleRegion: VisibleRegion
        get() {
            val nw = view.fromScreen(0f, 0f)
            val se = view.fromScreen(view.width.toFloat(), view.height.toFloat())
            return VisibleRegion(MapBounds(se[0], nw[1], nw[0], se[1]))
        }

    /** The tiles (x, y) that the view shows at the current zoom. */
    fun visibleTiles(): List<IntArray> = view.visibleTiles()

    fun setOnCameraChange(listener: () -> Unit) {
        view.onCameraChange = listener
    }

    fun createMapAndLoadAsync(containerId: Int) {
        val container = activity.findViewById<ViewGroup>(containerId)
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.post { onMapReady.dispatch(this) }
    }

    fun loadStyle(resId: Int) {
        view.setStyle(activity.resources.openRawResource(resId).bufferedReader().use { it.readText() })
    }

    fun setZoom(zoom: Int) = view.moveCamera(view.centerLat, view.centerLon, zoom.toFloat())

    fun moveCamera(center: GeoPoint, zoom: Int) = view.moveCamera(center.getLatitude(), center.getLongitude(), zoom.toFloat())

    fun addMarkerFromResource(spec: MarkerSpec) {
        val color = activity.getColor(yo.app.R.color.radar_progress)
        view.addMarker(spec.position.getLatitude(), spec.position.getLongitude(), color)
    }

    fun addTileOverlay(source: PlainMapView.TileSource): TileOverlay = TileOverlay(view.addTileOverlay(source))

    fun showErrorDialog() {
        Toast.makeText(activity, "Map service unavailable", Toast.LENGTH_SHORT).show()
    }

    fun onStart() = Unit

    fun onStop() = Unit

    fun dispose() = view.dispose()
}

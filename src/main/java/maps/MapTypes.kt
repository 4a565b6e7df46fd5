package maps

/** A position on the map (the program's GeoPoint). */
typealias GeoPoint = geo.GeoPoint

/** A point on the map view, in pixels. */
class ScreenPoint(val x: Int, val y: Int)

/** A marker: its icon, where it stands and how opaque it is. */
class MarkerSpec(val iconRes: Int, val position: GeoPoint, val alpha: Float)

/** The part of the map that the view shows. */
class MapBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    fun contains(point: GeoPoint): Boolean =
        point.getLatitude() in south..north && point.getLongitude() in west..east
}

class VisibleRegion(private val bounds: MapBounds) {
    fun getBounds(): MapBounds = bounds
}

class UiSettings {
    var zoomControlsEnabled = true
        private set

    fun setZoomControlsEnabled(value: Boolean) {
        zoomControlsEnabled = value
    }
}

/** Turns map positions into view pixels and back. */
class MapProjection(private val view: mapview.PlainMapView) {
    fun fromScreenLocation(point: ScreenPoint): GeoPoint {
        val p = view.fromScreen(point.x.toFloat(), point.y.toFloat())
        return GeoPoint(p[0], p[1])
    }

    fun toScreenLocation(point: GeoPoint): android.graphics.PointF =
        view.toScreen(point.getLatitude(), point.getLongitude())
}

/** A layer of tiles on the map; its provider gives each tile's picture. */
class TileOverlay(private val overlay: mapview.PlainMapView.Overlay) {
    val isVisible: Boolean
        get() = overlay.isVisible

    fun setVisible(value: Boolean) {
        overlay.isVisible = value
    }

    fun remove() = overlay.remove()

    fun clearTileCache() = overlay.clearTileCache()
}

/** Creates the map that a screen shows. */
fun interface MapFactory {
    fun createMap(activity: android.app.Activity): YoMap
}

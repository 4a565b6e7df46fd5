/*
 * Stand-in for the map SDK's map view (Google Maps needs Google Play services' map renderer on the
 * device, which this host does not have). A plain view: it keeps the camera (centre and zoom), maps
 * points to the screen in Web Mercator, asks each visible tile overlay's provider for the 256-pixel
 * tiles that cover the view (off the main thread), keeps and draws the pictures and the markers.
 * Map styles are accepted and not applied; no base map is drawn.
 */
package mapview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

class PlainMapView(context: Context) : View(context) {
    /** A tile picture source: the bytes of tile (x, y) at zoom, null when it has none. */
    fun interface TileSource {
        fun getTile(x: Int, y: Int, zoom: Int): ByteArray?
    }

    inner class Overlay(val source: TileSource) {
        var isVisible = true
            set(value) {
                field = value
                if (value) requestTiles() else invalidate()
            }
        internal val tiles = HashMap<String, Bitmap?>()

        fun remove() {
            overlays.remove(this)
            invalidate()
        }

        /** Forgets the pictures, so that the source is asked again. */
        fun clearTileCache() {
            tiles.clear()
            requestTiles()
        }
    }

    class Marker(val lat: Double, val lon: Double, val color: Int)

    var centerLat = 0.0
        private set
    var centerLon = 0.0
        private set
    var zoom = 0f
        private set

    /** Called after the camera moved. */
    var onCameraChange: (() -> Unit)? = null

    val overlays = ArrayList<Overlay>()
    val markers = ArrayList<Marker>()
    private val executor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val paint = Paint()

    fun moveCamera(lat: Double, lon: Double, zoom: Float) {
        centerLat = lat
        centerLon = lon
        this.zoom = zoom
        onCameraChange?.invoke()
        requestTiles()
    }

    fun addTileOverlay(source: TileSource): Overlay {
        val overlay = Overlay(source)
        overlays.add(overlay)
        requestTiles()
        return overlay
    }

    fun addMarker(lat: Double, lon: Double, color: Int) {
        markers.add(Marker(lat, lon, color))
        invalidate()
    }

    fun setStyle(json: String) = Unit

    private fun worldX(lon: Double, z: Int) = (lon + 180.0) / 360.0 * 256.0 * (1 shl z)

    private fun worldY(lat: Double, z: Int): Double {
        val r = Math.toRadians(lat)
        return (1.0 - ln(tan(r) + 1.0 / kotlin.math.cos(r)) / PI) / 2.0 * 256.0 * (1 shl z)
    }

    private val z: Int
        get() = floor(zoom).toInt()

    /** The screen point of a position. */
    fun toScreen(lat: Double, lon: Double): PointF = PointF(
        (worldX(lon, z) - worldX(centerLon, z) + width / 2.0).toFloat(),
        (worldY(lat, z) - worldY(centerLat, z) + height / 2.0).toFloat()
    )

    /** The position at a screen point: latitude and longitude. */
    fun fromScreen(x: Float, y: Float): DoubleArray {
        val size = 256.0 * (1 shl z)
        val wx = worldX(centerLon, z) + x - width / 2.0
        val wy = worldY(centerLat, z) + y - height / 2.0
        val lon = wx / size * 360.0 - 180.0
        val lat = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * wy / size))) - PI / 2.0)
        return doubleArrayOf(lat, lon)
    }

    /** The tiles that cover the view at the current zoom: x, y pairs. */
    fun visibleTiles(): List<IntArray> {
        val w = if (width > 0) width else 1080
        val h = if (height > 0) height else 1920
        val cx = worldX(centerLon, z)
        val cy = worldY(centerLat, z)
        val n = 1 shl z
        val result = ArrayList<IntArray>()
        for (ty in floor((cy - h / 2.0) / 256).toInt()..floor((cy + h / 2.0) / 256).toInt()) {
            if (ty < 0 || ty >= n) continue
            for (tx in floor((cx - w / 2.0) / 256).toInt()..floor((cx + w / 2.0) / 256).toInt()) {
                result.add(intArrayOf(Math.floorMod(tx, n), ty))
            }
        }
        return result
    }

    private fun requestTiles() {
        val zoom = z
        for (overlay in overlays.toList()) {
            if (!overlay.isVisible) continue
            for (t in visibleTiles()) {
                val key = "${t[0]}/${t[1]}/$zoom"
                if (overlay.tiles.containsKey(key)) continue
                overlay.tiles[key] = null
                executor.execute {
                    val bytes = overlay.source.getTile(t[0], t[1], zoom)
                    val bitmap = bytes?.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    main.post {
                        overlay.tiles[key] = bitmap
                        invalidate()
                    }
                }
            }
        }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        requestTiles()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0x26, 0x32, 0x38))
        val left = worldX(centerLon, z) - width / 2.0
        val top = worldY(centerLat, z) - height / 2.0
        for (overlay in overlays) {
            if (!overlay.isVisible) continue
            for ((key, bitmap) in overlay.tiles) {
                val (x, y, tz) = key.split("/").map { it.toInt() }
                if (bitmap == null || tz != z) continue
                canvas.drawBitmap(bitmap, (x * 256 - left).toFloat(), (y * 256 - top).toFloat(), paint)
            }
        }
        for (marker in markers) {
            val p = toScreen(marker.lat, marker.lon)
            paint.color = marker.color
            canvas.drawCircle(p.x, p.y, 16f, paint)
        }
    }

    fun dispose() {
        executor.shutdownNow()
        overlays.clear()
    }
}

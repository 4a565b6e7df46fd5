/*
 * Keeps the radar's tile overlays in step with the map and the timeline. Tile loads run on a pool
 * of four threads, and each result is posted back to the main looper. The pending and loadedTiles
 * counters, the overlays and the frame index are therefore only changed on the main thread. A load
 * round ends when pending drops back to zero. Playback reposts a runnable on the same handler. The
 * disposed flag turns late results and camera callbacks into no-ops.
 */
package radar.tile

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import bitmap.TileBitmapLoader
import geometry.TileGeometry
import loading.LoadStatus
import loading.StateValue
import log.RadarLog
import maps.GeoPoint
import maps.MapBounds
import maps.YoMap
import radar.RadarViewModel
import tiles.TileState
import tiles.TileStateInfo
import yo.lib.mp.model.YoModel
import java.util.concurrent.Executors

/**
 * The radar's frames on the map: one tile overlay per frame of the radar layer, the shown one
 * visible. load() reads the server's capabilities (the frames), then loads the tiles that cover the
 * view for every frame; the load succeeds when some frame has tiles, and fails when no tile came.
 * play() steps through the frames; a tile that failed can be loaded again (reloadTile).
 */
class TileOverlayController(private val viewModel: RadarViewModel, private val map: YoMap, private val loader: TileBitmapLoader) {
    class DebugSettings {
        var testMode = false
    }

    val onFrameIndexChange = RadarSignal<Int>()
    val onPlaybackStop = RadarSignal<Unit>()
    val onFrameChange = RadarSignal<RadarFrame>()
    val onLoadingStart = RadarSignal<RadarProvider>()
    val onLoadingFinish = RadarSignal<Unit>()

    /**
     * Set to LOADING by load() and then to SUCCESS or ERROR by finishLoading().
     */
    private val loadingState = StateValue(LoadStatus.IDLE)
    /**
     * Keyed by TileParams; findTile() reads back the state written here.
     */
    private val stateCache = TileStateCache()
    /**
     * Keyed by frame equality (time and layer) and kept in timeline order.
     */
    private val wrappers = LinkedHashMap<RadarFrame, TileOverlayWrapper>()
    private var frames: List<RadarFrame> = emptyList()
    private var frameIndex = 0
    private var playing = false
    /**
     * Count of tile loads started but not yet handled on the main thread; the round finishes when
     * it returns to zero.
     */
    private var pending = 0
    /**
     * Successful tiles since the last loadVisibleTiles() reset; decides between SUCCESS and ERROR.
     */
    private var loadedTiles = 0
    private var zoomListener: ((Float) -> Unit)? = null
    private var insets = Rect()
    private var extendedInsets = Rect()
    private val debugSettings = DebugSettings()
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(4)
    private var disposed = false
    /**
     * Wraps around the timeline, e.g. with 3 frames index 2 goes to (2+1)%3 = 0, and reposts
     * itself every FRAME_MS until pause() removes it.
     */
    private val step = object : Runnable {
        override fun run() {
            if (!playing || frames.isEmpty()) return
            showFrame((frameIndex + 1) % frames.size)
            handler.postDelayed(this, FRAME_MS)
        }
    }

    fun getLoadingState(): StateValue<LoadStatus> = loadingState

    fun getFrames(): List<RadarFrame> = frames

    fun getProvider(): RadarProvider = viewModel.radarLayer

    fun getDebugSettings(): DebugSettings = debugSettings

    fun isPlaying(): Boolean = playing

    fun setInsets(value: Rect) {
        insets = value
    }

    fun setExtendedInsets(value: Rect) {
        extendedInsets = value
    }

    fun setOnZoomChange(listener: (Float) -> Unit) {
        zoomListener = listener
    }

    /**
     * With capabilities already held it continues synchronously; otherwise it continues from the
     * load task's finish signal, whatever that task's outcome.
     */
    fun load() {
        loadingState.setValue(LoadStatus.LOADING)
        onLoadingStart.dispatch(getProvider())
        val radar = YoModel.radar
        if (radar.capabilities != null) {
            onCapabilities()
            return
        }
        val task = radar.requestLoadTask()
        task.onFinishSignal.add { _: Any? -> onCapabilities() }
        task.start()
    }

    private fun onCapabilities() {
        if (disposed) return
        // A non-null result from the view model is treated as a failed load.
        if (viewModel.onCapabilitiesLoaded() != null) {
            finishLoading(LoadStatus.ERROR)
            return
        }
        // Old overlays are detached first so a repeated load does not stack a second set on the
        // map.
        wrappers.values.forEach { it.detach() }
        wrappers.clear()
        frames = viewModel.getTimeline()
        // Starts at the frame marked current, or at 0 when none is marked (indexOfFirst gives -1).
        frameIndex = frames.indexOfFirst { it.isCurrent }.coerceAtLeast(0)
        // Clamps the truncated zoom into the allowed range, e.g. zoom 12.7 with max 10 becomes 10;
        // a zoom already inside is left alone.
        if (map.zoom < viewModel.minZoom || map.zoom > viewModel.maxZoom) {
            map.setZoom(map.zoom.toInt().coerceIn(viewModel.minZoom, viewModel.maxZoom))
        }
        map.setOnCameraChange {
            if (disposed) return@setOnCameraChange
            zoomListener?.invoke(map.zoom)
            if (frames.isNotEmpty()) loadVisibleTiles()
        }
        frames.forEachIndexed { i, frame ->
            val wrapper = TileOverlayWrapper(frame.toString(), true)
            // The overlay only draws bytes the loader already holds; find() returning null leaves
            // the tile empty.
            wrapper.overlay = map.addTileOverlay { x, y, z -> loader.find(TileParams(x, y, z, frame, frame.layer))?.data() as ByteArray? }
            if (i != frameIndex) wrapper.hide()
            wrappers[frame] = wrapper
        }
        loadVisibleTiles()
    }

    /**
     * Requests every visible tile for every frame. If no load is outstanding afterwards (no frames
     * or no visible tiles), the round fails at once.
     */
    private fun loadVisibleTiles() {
        val zoom = map.zoom.toInt()
        loadedTiles = 0
        for (frame in frames) {
            for (t in map.visibleTiles()) loadTile(frame, TileParams(t[0], t[1], zoom, frame, frame.layer))
        }
        if (pending == 0) finishLoading(LoadStatus.ERROR)
    }

    /**
     * Does nothing for a frame without an overlay. Otherwise it marks the tile LOADING, counts it
     * in pending, and loads it off the main thread.
     */
    private fun loadTile(frame: RadarFrame, params: TileParams) {
        val wrapper = wrappers[frame] ?: return
        stateCache.setState(params, TileDisplayState.LOADING)
        wrapper.onTileLoading(params)
        pending++
        executor.execute {
            val tile = loader.load(params)
            handler.post {
                if (disposed) return@post
                pending--
                val state = if (tile.isSuccess()) TileState.STATE_LOADED else TileState.STATE_ERROR
                if (tile.isSuccess()) loadedTiles++
                stateCache.setState(params, TileStateInfo(params, state).toTileState())
                wrapper.onTileLoaded(params)
                // Resetting a visible overlay makes it ask for its tiles again, picking up the new
                // bitmap.
                if (wrapper.isOverlayVisible()) wrapper.reset()
                if (pending == 0) finishLoading(if (loadedTiles > 0) LoadStatus.SUCCESS else LoadStatus.ERROR)
            }
        }
    }

    private fun finishLoading(status: LoadStatus) {
        RadarLog.debug(TAG, "finishLoading: %s, frames=%s, tiles=%s", status, frames.size, loadedTiles)
        onLoadingFinish.dispatch(Unit)
        loadingState.setValue(status)
    }

    /** The tile of the shown frame under [point], with its state; null outside [bounds]. */
    fun findTile(point: GeoPoint, bounds: MapBounds): TileParamsWithState? {
        // Works on the shown frame at the truncated zoom. ERROR, LOADING and DEFAULT map directly;
        // any other cached value is reported as loaded.
        if (!bounds.contains(point) || frames.isEmpty()) return null
        val zoom = map.zoom.toInt()
        val frame = frames[frameIndex]
        val params = TileParams(TileGeometry.tileX(point.getLongitude(), zoom), TileGeometry.tileY(point.getLatitude(), zoom), zoom, frame, frame.layer)
        val state = when (stateCache.getState(params)) {
            TileDisplayState.ERROR -> TileState.STATE_ERROR
            TileDisplayState.LOADING -> TileState.STATE_LOADING
            TileDisplayState.DEFAULT -> TileState.STATE_DEFAULT
            else -> TileState.STATE_LOADED
        }
        return TileParamsWithState(params, state)
    }

    /**
     * The cached bitmap is dropped first, so the load fetches it anew for the tile's own frame.
     */
    fun reloadTile(tile: TileParamsWithState) {
        RadarLog.debug(TAG, "reloadTile: %s", tile)
        loader.forget(tile)
        loadTile(tile.timeMoment, TileParams(tile))
    }

    private fun showFrame(index: Int) {
        frameIndex = index
        val frame = frames[index]
        // Only the matching overlay is shown; any other visible one is hidden.
        wrappers.forEach { (f, wrapper) -> if (f == frame) wrapper.show() else if (wrapper.isOverlayVisible()) wrapper.hide() }
        onFrameIndexChange.dispatch(index)
        onFrameChange.dispatch(frame)
    }

    fun selectFrame(frame: RadarFrame) {
        pause()
        val index = frames.indexOf(frame)
        // A frame not in the timeline is ignored, but playback is paused anyway.
        if (index >= 0) showFrame(index)
    }

    fun play() {
        // Needs at least two frames; the first step comes FRAME_MS after the call.
        if (playing || frames.size < 2) return
        playing = true
        handler.postDelayed(step, FRAME_MS)
    }

    fun pause() {
        playing = false
        handler.removeCallbacks(step)
    }

    fun stop() {
        val wasPlaying = playing
        pause()
        // onPlaybackStop fires only when playback was running.
        if (wasPlaying) onPlaybackStop.dispatch(Unit)
    }

    fun startSeek() = pause()

    fun stopSeek() = Unit

    /**
     * Steps from the truncated zoom, e.g. 7.6 goes to 8.
     */
    fun zoomIn() = map.setZoom(map.zoom.toInt() + 1)

    fun zoomOut() = map.setZoom(map.zoom.toInt() - 1)

    /** Loads every tile again. */
    fun resetTiles() {
        // The loader's cache is emptied before the overlays redraw and the visible tiles are
        // requested again.
        loader.clear()
        wrappers.values.forEach { if (it.overlay != null) it.reset() }
        loadVisibleTiles()
    }

    fun showDebugTiles() = dumpState()

    fun dumpState() {
        RadarLog.debug(TAG, "frame=%s, playing=%s, overlays=%s", frameIndex, playing, wrappers.values.joinToString())
    }

    fun dispose() {
        // Set first so results already posted and camera callbacks stop acting; shutdownNow() then
        // interrupts running loads.
        disposed = true
        pause()
        executor.shutdownNow()
        wrappers.values.forEach { it.detach() }
        wrappers.clear()
    }

    companion object {
        private const val TAG = "Radar::TileOverlayController"
        /**
         * Delay between playback frames, in milliseconds.
         */
        private const val FRAME_MS = 500L
    }
}

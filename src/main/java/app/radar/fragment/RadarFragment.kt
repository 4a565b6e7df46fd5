/*
 * Runs the radar screen: a map with an animated tile overlay, a timeline seek bar with
 * weather-cell marks, a play button, a legend, a time badge and an optional banner. The lifecycle
 * sets the order: onCreate builds the view model, onViewCreated binds the orientation-specific
 * views, starts weather-cell loading and creates the map, and onMapReady builds the tile client
 * and TileOverlayController and subscribes to its events. Tile load state and weather-cell state
 * both feed updateTimeBarState, which picks the seek bar state and shows weather cells only once
 * both have loaded. Seek bar, playback and touch events flow through onTimeSelected,
 * setTimeProgress and updateTimeBadge. The destroyed flag and isInitialized checks guard callbacks
 * that arrive before setup or after onDestroyView has disposed the controllers.
 */
package app.radar.fragment

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import anim.BadgeAnimator
import app.host.BaseFragment
import radar.RadarViewModel
import bitmap.TileBitmapLoader
import checks.Assert
import debug.DebugFlags
import datetime.DateUtil
import errors.ErrorReporter
import rallelix.AuthenticationProvider
import rallelix.radar.RallelixRetrofitWebClient
import rallelix.radar.RadarTileProvider
import geometry.TileGeometry
import host.HostApp
import i18n.Translator
import insets.ScreenInsets
import loading.LoadState
import loading.LoadStatus
import app.location.LocationModel
import log.RadarLog
import maps.GeoPoint
import maps.MapProjection
import maps.MarkerSpec
import maps.ScreenPoint
import maps.YoMap
import radar.tile.RadarFrame
import radar.tile.RadarProvider
import radar.tile.TileOverlayController
import radar.tile.TileParamsWithState
import res.UiUtil
import rs.core.MpLogger
import rs.core.p
import services.AuthClientFactory
import threads.ThreadController
import tiles.TileState
import timeline.TimeMark
import ui.ProgressBarUtil
import ui.ViewUtil
import weathercells.WeatherCellsController
import java.util.UUID
import kotlin.math.roundToInt
import yo.app.R
import yo.app.view.ads.AndroidBannerController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.RadarModel
import yo.radar.view.MapTouchInterceptView
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar

class RadarFragment : BaseFragment() {

    /**
     * Created in onCreate by initViewModel; it holds the location and the frame timeline, and is
     * disposed in onDestroyView only when the tile overlay controller was created.
     */
    private lateinit var viewModel: RadarViewModel

    private lateinit var map: YoMap
    private lateinit var mapProjection: MapProjection

    private lateinit var controlBar: RadarTimeControlBar
    /**
     * True from onMapReady until onDestroyView; onStart reads it so it does not request map
     * creation again.
     */
    private var mapReady = false

    private lateinit var timeBadge: TextView
    private lateinit var timeControlTouchInterceptor: View
    private lateinit var mapTouchInterceptView: MapTouchInterceptView
    /**
     * The standalone button used in portrait; it starts as playButton, and bindViews replaces
     * playButton with the control bar's button in landscape.
     */
    private lateinit var separatePlayButton: RadarPlayButton

    /**
     * Every play, pause, enable and action-state call goes through this reference, so it must
     * point at whichever button is visible for the current orientation.
     */
    private lateinit var playButton: RadarPlayButton

    /**
     * Set in onDestroyView and cleared in onViewCreated; setTimeProgress and onTimeSelected return
     * early while it is set, because controller callbacks may still arrive after the view is gone.
     */
    private var destroyed = false

    /**
     * Prevents setupTimeControls, which runs on every successful tile load, from adding duplicate
     * onPlay and onPause handlers; it is reset in onDestroyView so a new view's button gets its
     * own.
     */
    private var playHandlersAdded = false

    /**
     * Points at the control bar legend in portrait or at the bottom legend in landscape.
     */
    private lateinit var myLegendSection: View

    private lateinit var tileOverlayController: TileOverlayController

    /**
     * Set by hasInterceptingTile when a touch-down lands on an error tile, then read and cleared
     * by the onInterceptedTouch handler registered in onMapReady.
     */
    private var interceptedTile: TileParamsWithState? = null

    private lateinit var weatherCellsController: WeatherCellsController

    /**
     * When true, onMapReady attaches an authentication provider to the web client.
     */
    private var useAuthentication = false

    /**
     * Null until BannerLayoutListener supplies it after the first layout, which is why the
     * lifecycle methods use safe calls.
     */
    private var myBannerController: AndroidBannerController? = null

    init {
        // The fragment instance is not kept across configuration changes, so the
        // orientation-dependent views are chosen again for each new instance.
        retainInstance = false
        setLogTag("RadarFragment")
    }

    /**
     * Installed on mapTouchInterceptView in onMapReady; returning true takes over the gesture for
     * a tap on a failed tile.
     */
    private val tileTouchInterceptor: (MotionEvent) -> Boolean = { hasInterceptingTile(it) }


    /**
     * Builds the weather-cell controller for this orientation, binds it to the view model's
     * location id and starts loading immediately. Each state change re-runs updateTimeBarState, so
     * this must be called after bindViews has set controlBar.
     */
    private fun setupWeatherCells() {

        weatherCellsController = WeatherCellsController()
        weatherCellsController.setLandscape(isLandscape())

        val location = HostApp.instance.getModel().getLocationManager()
        val locationModel = LocationModel(location, "radar")
        locationModel.setLocationId(viewModel.getLocationId())
        weatherCellsController.setLocationModel(locationModel)
        weatherCellsController.getState().add { updateTimeBarState() }

        weatherCellsController.load()
    }

    /**
     * Applies the system bar insets as margins on the root view so the content stays clear of the
     * status and navigation bars. For example, a top inset of 63 px becomes a topMargin of 63.
     * Returning CONSUMED stops the insets from reaching the child views.
     */
    override fun doCreateView(
        inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.radar_fragment, parent, false)

        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = insets.top
            params.leftMargin = insets.left
            params.bottomMargin = insets.bottom
            params.rightMargin = insets.right
            v.layoutParams = params
            WindowInsetsCompat.CONSUMED
        }

        return view
    }


    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Compares raw screen coordinates with the button's global visible rect; the touch interceptor
     * uses this to ignore presses on the play button itself.
     */
    private fun isOutsidePlayButton(event: MotionEvent): Boolean {
        val buttonRect = Rect()
        playButton.getGlobalVisibleRect(buttonRect)
        return !buttonRect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    private fun hasUnlimitedLicense(): Boolean {
        return YoModel.licenseManager.isUnlimited
    }

    /**
     * Driven by onFrameIndexChange during playback to move the seek bar thumb; it does nothing
     * after onDestroyView or before bindViews has run.
     */
    fun setTimeProgress(progress: Int) {
        if (destroyed) return
        if (::controlBar.isInitialized) {
            controlBar.timeLineSeekBar.setProgress(progress)
        }
    }

    /**
     * Converts the touch's view coordinates to a geographic point and looks up the overlay tile
     * under it within the visible bounds. Only tiles in STATE_ERROR qualify, and only when the raw
     * touch position also falls inside that tile's screen rectangle. On a match it stores the tile
     * so the follow-up intercepted touch can reload it.
     */
    private fun hasInterceptingTile(ev: MotionEvent): Boolean {
        val touch = Point()
        touch.set(ev.x.roundToInt(), ev.y.roundToInt())

        val geoPoint = mapProjection.fromScreenLocation(ScreenPoint(touch.x, touch.y))
        val bounds = map.visibleRegion.getBounds()

        val tile = tileOverlayController.findTile(geoPoint, bounds)
        if (tile == null || tile.getState() != TileState.STATE_ERROR) {
            return false
        }

        RadarLog.trace("Radar::RadarFragment", "hasInterceptingTile: tile=\${params}")

        val tileRect = TileGeometry.getScreenRect(mapProjection, tile.getParams())
        // The geographic lookup uses view-relative x/y, while this containment test uses raw
        // coordinates, in the same way as the onInterceptedTouch handler.
        if (tileRect.contains(ev.rawX, ev.rawY)) {
            interceptedTile = tile

            RadarLog.trace("Radar::RadarFragment", "intercepting tile touch")
            // a tap on an error tile reloads it
            return true
        }
        return false
    }

    /**
     * Runs once per map, through addOnce in onViewCreated. It sets up the camera and marker,
     * builds the web client, tile provider and bitmap loader, creates the TileOverlayController,
     * registers every listener and only then calls load, so the first loading events reach those
     * listeners. Because tileOverlayController is assigned only here, code that can run earlier
     * checks isInitialized.
     */
    private fun onMapReady(map: YoMap) {

        this.map = map
        map.uiSettings.setZoomControlsEnabled(false)
        mapProjection = this.map.mapProjection

        if (resources.getBoolean(R.bool.grayscale_map)) {
            this.map.loadStyle(R.raw.grayscale_map_style)
        }

        val center = viewModel.getLocation()
        // Centres the camera on the view model's location at zoom level 6.
        this.map.moveCamera(center, 6)

        RadarLog.debug("Radar::RadarFragment", "onMapReady: locationCat=%s", viewModel.getLocationCategory())
        mapReady = true

        val lat = center.getLatitude()
        val lon = center.getLongitude()
        val location = GeoPoint(lat, lon)
        val options = MarkerSpec(R.drawable.radar_location_marker, location, 0.9f)

        this.map.addMarkerFromResource(options)

        // create web client
        val url = YoModel.radar.buildBaseUrl()
        val webClient = RallelixRetrofitWebClient(url)

        // add access token stub
        if (useAuthentication) {
            // Each call returns a fresh random token stamped with the current time and an
            // expiresIn of 86400 (24 * 3600).
            webClient.setAuthenticationProvider(object : AuthenticationProvider {
                override fun getAuthenticationData(): AuthenticationData {
                    val result = AuthenticationData()
                    result.accessToken = UUID.randomUUID().toString()
                    result.expiresIn = 24 * 3600
                    result.timestamp = System.currentTimeMillis()
                    return result
                }
            })
        }

        val tileProvider = RadarTileProvider(webClient)
        // The bitmap loader takes the map's applyTransparencyToTiles flag together with the tile
        // provider.
        val bitmapLoader = TileBitmapLoader(tileProvider, this.map.applyTransparencyToTiles)

        // set up tile overlay
        tileOverlayController = TileOverlayController(viewModel, this.map, bitmapLoader)

        val coordinateOffset = ScreenInsets
        // Two inset variants are passed: the plain one here and, below, the extended one built
        // with the flag set to true.
        tileOverlayController.setInsets(
            coordinateOffset.fromActivity(requireActivity(), false)
        )

        tileOverlayController.setExtendedInsets(
            coordinateOffset.fromActivity(requireActivity(), true)
        )


        // Keeps the seek bar thumb on the frame being played.
        tileOverlayController.onFrameIndexChange.add { tileIndex -> setTimeProgress(tileIndex) }
        tileOverlayController.onPlaybackStop.add { resetPlayback() }
        // Refreshes the badge from the seek bar's current progress, which setTimeProgress has
        // already moved to the new frame index.
        tileOverlayController.onFrameChange.add { updateTimeBadge(controlBar.timeLineSeekBar.seekBarWithLabel.progress) }
        tileOverlayController.setOnZoomChange {
            // The zoom toast appears only when MpLogger.rd is set.
            if (MpLogger.rd) {
                Toast.makeText(activity, "Zoom changed to $it", Toast.LENGTH_SHORT).show()
            }
        }

        // Works in two steps: the interceptor decides on touch-down and stores the tile, and this
        // handler reloads that tile only if the touch is still inside its rectangle, then clears
        // it either way.
        mapTouchInterceptView.touchInterceptor = tileTouchInterceptor
        mapTouchInterceptView.onInterceptedTouch.add { event ->
            if (interceptedTile == null) {
                // Throws IllegalStateException if an intercepted touch arrives without a stored
                // tile.
                error("Required value was null.")
            }

            val tile = interceptedTile!!
            if (TileGeometry.getScreenRect(mapProjection, tile.getParams()).contains(event.rawX, event.rawY)) {
                tileOverlayController.reloadTile(tile)
            }

            interceptedTile = null
        }

        // The spinner follows the overlay's loading start and finish events.
        tileOverlayController.onLoadingStart.add { provider ->
            RadarLog.debug("Radar::RadarFragment", "onLoadingStarted: %s", provider)
            setLoading(true)
        }
        tileOverlayController.onLoadingFinish.add {
            RadarLog.debug("Radar::RadarFragment", "onLoadingFinished")
            setLoading(false)
        }
        // On success the time controls are built. On error the spinner is hidden, the seek bar
        // shows ERROR and the toast is posted to run later on the control bar's thread. The
        // activity check skips all of this once the fragment is detached.
        tileOverlayController.getLoadingState().add { state: LoadStatus ->
            if (state.isSuccess()) {
                updateWeatherCells()
            } else if (state.isError()) {
                if (activity == null) return@add
                setLoading(false)
                val controlBar = controlBar
                val timeSeekBar = controlBar.timeLineSeekBar
                timeSeekBar.setState(TimeLineSeekBar.State.ERROR)
                controlBar.post { onNetworkError() }
            }
        }

        tileOverlayController.load()


        // These debug controls forward straight to TileOverlayController operations.
        findView(R.id.reset_tiles).apply {
            setOnClickListener { tileOverlayController.resetTiles() }
        }
        findView(R.id.show_debug_tiles).apply {
            setOnClickListener { tileOverlayController.showDebugTiles() }
        }
        findView(R.id.zoom_in).apply {
            setOnClickListener { tileOverlayController.zoomIn() }
        }
        findView(R.id.zoom_out).apply {
            setOnClickListener { tileOverlayController.zoomOut() }
        }
        findView(R.id.test1).apply {
            setOnClickListener { tileOverlayController.getDebugSettings().testMode = false }
        }
        findView(R.id.dump_state).apply {
            setOnClickListener { tileOverlayController.dumpState() }
        }
    }

    /**
     * Shows a translated, centred short toast.
     */
    private fun onNetworkError() {
        Toast.makeText(activity, Translator.translate("Network error"), Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    }

    /**
     * Runs after each successful tile load. When there are at least two frames it builds the time
     * controls, enables playback and refreshes the bar state; with zero or one frame nothing
     * changes. The spinner is hidden only if weather cells are not still loading.
     */
    private fun updateWeatherCells() {
        Assert.notNull(tileOverlayController, "myTileOverlayController is null already")
        if (!::tileOverlayController.isInitialized) {
            val isMain = ThreadController.getInstance().isMainThread()
            ErrorReporter.report(String.format("%s, isMain=%b", "myTileOverlayController is null already", isMain))
            return
        }


        if (tileOverlayController.getFrames().size > 1) {
            setupTimeControls()
            updateControlLayout()

            playButton.enable()
            updateTimeBarState()
            if (weatherCellsController.getState().getValue() != LoadState.PROGRESS) {
                setLoading(false)
            }
        }
    }

    /**
     * Puts the seek bar in LOADED, gives it the location's time zone and builds the timeline.
     * checkNotNull throws if the weather controller's location model has no location info yet.
     * Play and pause are wired to the overlay controller only once per view.
     */
    private fun setupTimeControls() {
        val timeLineSeekBar = controlBar.timeLineSeekBar
        timeLineSeekBar.setState(TimeLineSeekBar.State.LOADED)

        val locationInfo = weatherCellsController.getLocationModel().getLocationInfo()
        checkNotNull(locationInfo)

        timeLineSeekBar.timeZone = locationInfo.getTimeZone()

        setupTimeline()

        if (!playHandlersAdded) {
            playHandlersAdded = true
            playButton.onPlay.add { tileOverlayController.play() }

            playButton.onPause.add { tileOverlayController.pause() }
        }


        findView(R.id.control_wrapper).requestLayout()
    }



    /**
     * Resizes the time-control touch interceptor to the wrapper's current height so it covers the
     * whole control area. In landscape it also reveals the legend.
     */
    private fun updateControlLayout() {
        val wrapper = findView(R.id.control_wrapper)

        val lp = timeControlTouchInterceptor.layoutParams
        lp.height = wrapper.height
        timeControlTouchInterceptor.layoutParams = lp

        if (isLandscape()) {
            myLegendSection.visibility = View.VISIBLE
        }
    }

    /**
     * Gives the weather controller a copy of the overlay frames, so later changes to the overlay's
     * list do not affect it. check throws IllegalStateException if the weather bar is not ready;
     * otherwise the bar is attached and filled with cells.
     */
    private fun showWeatherCells() {
        p("Radar::RadarFragment", "showWeatherCells")
        controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.LOADED)

        weatherCellsController.setFrames(ArrayList(tileOverlayController.getFrames()))
        val bar = controlBar.timeLineSeekBar.weatherCellsBar
        check(bar.isReady()) { "Check failed." }

        weatherCellsController.attachBar(bar)
        bar.setWeatherCells(weatherCellsController.getWeatherCells())
    }

    /**
     * User selections jump the overlay to that frame and turn the button back to its play action.
     * The badge is updated only while playing or on a user selection, so programmatic seeks while
     * paused leave it alone. index must be a valid position in getFrames().
     */
    fun onTimeSelected(index: Int, byUser: Boolean) {
        if (destroyed) return

        if (byUser) {
            val item = tileOverlayController.getFrames().get(index)
            tileOverlayController.selectFrame(item)

            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }

        if (::tileOverlayController.isInitialized && (tileOverlayController.isPlaying() || byUser)) {
            updateTimeBadge(index)
        }
    }

    /**
     * The first matching branch wins, so the order encodes priority. For example, tiles loaded and
     * weather in PROGRESS gives LOADING_WEATHER; tiles not yet loaded and weather SUCCESS gives
     * LOADING; both loaded calls showWeatherCells. The isInitialized checks are needed because
     * weather state changes can trigger this before onMapReady.
     */
    private fun updateTimeBarState() {
        val locationLoaded = ::tileOverlayController.isInitialized &&
            tileOverlayController.getLoadingState().getValue().isSuccess()
        val locationLoading = ::tileOverlayController.isInitialized &&
            tileOverlayController.getLoadingState().getValue().isError()
        val weatherLoading = weatherCellsController.getState().getValue() == LoadState.PROGRESS
        val weatherLoaded = weatherCellsController.getState().getValue() == LoadState.SUCCESS
        val weatherLoadError = weatherCellsController.getState().getValue() == LoadState.ERROR

        val controlBar = controlBar
        when {
            locationLoaded && weatherLoading -> {
                controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.LOADING_WEATHER)
            }
            weatherLoading -> {
                controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.LOADING)
            }
            locationLoaded && weatherLoaded -> {
                showWeatherCells()
            }
            weatherLoaded -> {
                // weather cells are loaded but the tiles are not yet
                controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.LOADING)
            }
            locationLoaded && weatherLoadError -> {
                controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.ERROR_LOADING_WEATHER)
            }
            locationLoading && weatherLoadError -> {
                controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.ERROR)
            }
            weatherLoadError -> {
                controlBar.timeLineSeekBar.setState(TimeLineSeekBar.State.LOADING)
            }
            else -> {
                p("Radar::RadarFragment", "updateTimeBarState: unexpected")
            }
        }
    }

    /**
     * Casts the frame at index to RadarFrame, converts its time to the location's time zone and
     * formats it. The current frame shows the "now" label unless the provider is NWS_RADAR, which
     * always shows the clock time. It throws if index is out of range or the location info is
     * missing.
     */
    private fun updateTimeBadge(index: Int) {
        val tile = tileOverlayController.getFrames()[index] as RadarFrame
        val time = tile.getTime()

        val locationInfo = weatherCellsController.getLocationModel().getLocationInfo()
        checkNotNull(locationInfo)

        val date = DateUtil.toLocalTime(time, locationInfo.getTimeZone())

        val timeString = RadarViewModel.formatTime(date)
        val formattedTime = if (tileOverlayController.getProvider() != RadarProvider.NWS_RADAR && tile.isCurrent) {
            RadarViewModel.nowLabel()
        } else {
            timeString
        }

        timeBadge.text = formattedTime
        timeBadge.visibility = View.VISIBLE

    }

    /**
     * Called when playback stops: the badge fades out and the button returns to its play action.
     */
    private fun resetPlayback() {
        hideTimeBadgeIfVisible()

        playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
    }

    /**
     * Called from the seek bar listener when the user starts dragging; the overlay controller is
     * told a seek is in progress.
     */
    fun onSeekStart() {
        RadarLog.debug("Radar::RadarFragment", "onStartTackingTouch")
        tileOverlayController.startSeek()
    }

    /**
     * Hides the badge before telling the overlay controller the seek has ended.
     */
    fun onSeekStop() {
        RadarLog.debug("Radar::RadarFragment", "onStopTrackingTouch")

        hideTimeBadgeIfVisible()

        tileOverlayController.stopSeek()
    }

    fun setBannerController(controller: AndroidBannerController) {
        myBannerController = controller
    }


    /**
     * Shows or hides the spinner; each call also reapplies the progress bar colour and the section
     * background colour.
     */
    private fun setLoading(loading: Boolean) {
        val progressBar = findView(R.id.progress_bar) as ProgressBar
        ProgressBarUtil.setColor(progressBar, R.color.radar_progress)
        ViewUtil.setVisible(progressBar, loading)


        val sectionView = findView(R.id.horizontal_progress_section)
        val sectionColor = ContextCompat.getColor(requireContext(), R.color.radar_panel_background)
        sectionView.setBackgroundColor(sectionColor)
    }

    /**
     * Changes the array in place.
     */
    private fun fixLegendColors(colors: IntArray) {
        // add an opaque alpha channel to each color
        for (i in colors.indices) {
            // Adds the alpha byte through a Long so the addition does not overflow Int; for
            // example, 0x0033CC66 becomes 0xFF33CC66. This assumes the input colours have no alpha
            // bits set.
            colors[i] = (colors[i] + 0xff000000L).toInt()
        }

        // In right-to-left layouts the gradient is mirrored. With 5 colours, positions 0 and 4
        // swap, then 1 and 3, and the middle one stays.
        if (resources.getBoolean(R.bool.right_to_left)) {
            for (i in 0 until colors.size / 2) {
                val tmp = colors[colors.size - 1 - i]
                colors[colors.size - 1 - i] = colors[i]
                colors[i] = tmp
            }
        }

    }

    /**
     * Fills the three legend sections (rain, sleet, snow) with a horizontal gradient and a
     * translated title. getValue throws if a legend type has no section id. Each colour array is
     * copied first, so fixLegendColors never changes RadarModel's data.
     */
    private fun setupLegend(legend: View) {
        val nameViewIds = mapOf(
            RadarModel.LegendType.RAIN to R.id.section_1,
            RadarModel.LegendType.SLEET to R.id.section_2,
            RadarModel.LegendType.SNOW to R.id.section_3
        )

        for (item in RadarModel.RALLELIX_LEGENDS) {
            val nameView = legend.findViewById<View>(nameViewIds.getValue(item.type))
            val imageView = nameView.findViewById<View>(R.id.image)
            val colors = item.colors.copyOf()
            fixLegendColors(colors)
            val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)

            gradientDrawable.cornerRadius =
                resources.getDimensionPixelSize(R.dimen.radar_legend_corner_radius).toFloat()

            imageView.background = gradientDrawable

            val titleView = nameView.findViewById<View>(R.id.title)
            (titleView as TextView).text = Translator.translate(item.title)
        }
    }

    /**
     * Read by BannerLayoutListener to tell the banner whether it is in portrait.
     */
    fun getOrientation() = resources.configuration.orientation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before the view is created, which reads it (setupWeatherCells).
        initViewModel()
    }

    /**
     * Tears down in order: flags first, so late callbacks return early, then the banner, the
     * overlay controller with the view model, the touch hooks, the map and the weather controller.
     * The view model is disposed only when the overlay controller exists.
     */
    override fun onDestroyView() {
        RadarLog.debug("Radar::RadarFragment", "onDestroyView")
        destroyed = true
        playHandlersAdded = false

        myBannerController?.dispose()
        myBannerController = null

        if (::tileOverlayController.isInitialized) {
            tileOverlayController.dispose()

            viewModel.dispose()
        }

        // Drops the handlers and interceptor lambda that refer back to this fragment's state.
        mapTouchInterceptView.onInterceptedTouch.removeAll()
        mapTouchInterceptView.touchInterceptor = null

        if (::map.isInitialized) {
            map.dispose()
        }
        mapReady = false

        if (::weatherCellsController.isInitialized) {
            weatherCellsController.dispose()
        }

        super.onDestroyView()
    }

    /**
     * Asks for the map only while it is not ready and the map service check passes. map.onStart is
     * called in every case, so map must already exist from onViewCreated.
     */
    override fun onStart() {
        super.onStart()

        val mapServiceAvailable = checkMapAvailable()
        if (!mapReady && mapServiceAvailable) {
            map.createMapAndLoadAsync(R.id.map)
        }

        windowStopped = false
        myBannerController?.setWindowStopped(false)

        map.onStart()
    }

    /**
     * Starts true and mirrors the onStart/onStop state; BannerLayoutListener reads it so a banner
     * created while stopped starts in the stopped state.
     */
    internal var windowStopped = true
    /**
     * Stops the overlay and returns the button to its play action so nothing keeps animating while
     * the fragment is not visible.
     */
    override fun onStop() {
        if (::tileOverlayController.isInitialized) {
            tileOverlayController.stop()
        }

        if (::controlBar.isInitialized) {
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }

        map.onStop()


        windowStopped = true
        myBannerController?.setWindowStopped(true)
        super.onStop()
    }

    /**
     * Order matters here. The map object is created now but becomes usable only in onMapReady;
     * mapTouchInterceptView is bound before that callback uses it; and bindViews runs before
     * setupWeatherCells, whose state listener reads controlBar.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        destroyed = false

        val buyButton = findView(R.id.buy_button) as Button
        ViewUtil.setVisible(buyButton, false)

        val activity = requireActivity()
        val activityMapFactory = AuthClientFactory.getMapFactory()
        map = activityMapFactory.createMap(requireActivity())

        map.onMapReady.addOnce {
            onMapReady(map)
        }

        mapTouchInterceptView = findView(R.id.map_toch_intercept_view) as MapTouchInterceptView
        RadarLog.enabled = true
        RadarLog.traceEnabled = DebugFlags.isDebug

        if (DebugFlags.isDebug) {
            findView(R.id.debug_info).apply {
                visibility = View.VISIBLE
            }
        }
        setLoading(false)

        separatePlayButton = findView(R.id.top_button) as RadarPlayButton
        ViewUtil.setVisible(separatePlayButton, isLandscape().not())
        // The default choice; bindViews switches it to the control bar's button in landscape.
        playButton = separatePlayButton

        // Picks the legend container that matches the orientation before filling it.
        myLegendSection = findView(R.id.control_bar_legend)
        if (isLandscape()) {
            myLegendSection = findView(R.id.landscape_mode_bottom_legend)
        }
        myLegendSection.visibility = View.VISIBLE

        setupLegend(myLegendSection)

        bindViews()

        setupWeatherCells()

        // Gives the time badge a tinted copy of the rounded-rect background.
        applyTintedBackground(timeBadge, UiUtil.getDrawable(activity, R.drawable.ic_round_rect), ContextCompat.getColor(activity, R.color.radar_panel_background))

        val seekBar = controlBar.timeLineSeekBar

        val touchView = findView(R.id.touch_interceptor)

        // Handles presses on the control area outside the play button and off the seek bar thumb.
        // If playback is running, it stops it and forwards the down and later moves to the seek
        // bar so the drag scrubs. If playback is stopped, it just consumes the gesture. Once a
        // gesture has been taken, every event is consumed until ACTION_UP resets the state.
        touchView.setOnTouchListener(object : View.OnTouchListener {
            private var wasPlaying = false
            private var intercepted = false

            override fun onTouch(v: View, ev: MotionEvent): Boolean {
                // Events other than ACTION_DOWN are ignored unless this listener took over the
                // gesture on its down event.
                if (ev.action != MotionEvent.ACTION_DOWN && !intercepted) {
                    return false
                }

                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (!isOutsidePlayButton(ev)) {
                            return false
                        }

                        if (controlBar.timeLineSeekBar.isOnThumb(ev)) {
                            // delivers position to seekbar: it will intercept the event
                            return false
                        }

                        intercepted = true
                        wasPlaying = seekBar.isPlaying()

                        if (seekBar.isPlaying()) {
                            seekBar.stopPlaying()

                            seekBar.handleTouch(ev)
                        } else {
                            return true
                        }
                    }
                    MotionEvent.ACTION_MOVE -> if (wasPlaying) {
                        seekBar.handleTouch(ev)
                    }
                    MotionEvent.ACTION_UP -> {
                        intercepted = false
                        wasPlaying = false
                    }
                }

                return true
            }
        })

        timeControlTouchInterceptor = touchView

        // Stays disabled until updateWeatherCells finds at least two frames.
        playButton.disable()

        // A banner is shown only without an unlimited license and only in portrait, and is built
        // after the first layout.
        if (!hasUnlimitedLicense() && !isLandscape()) {
            view.viewTreeObserver.addOnGlobalLayoutListener(BannerLayoutListener(view, this))
        }
    }

    /**
     * When the map service is unavailable, it shows the map's error dialog.
     */
    private fun checkMapAvailable(): Boolean {
        if (map.isMapServiceAvailable) return true

        map.showErrorDialog()
        return true
    }

    /**
     * Animates the badge out only when it is showing.
     */
    private fun hideTimeBadgeIfVisible() {
        if (timeBadge.visibility == View.VISIBLE) {
            BadgeAnimator.hide(timeBadge)
        }
    }

    /**
     * Binds the control bar and chooses the time badge and play button for the current
     * orientation. It defers attaching the weather bar until the bottom section has been laid out,
     * and wires the seek bar's two retry actions.
     */
    private fun bindViews() {
        controlBar = findView(R.id.control_bar) as RadarTimeControlBar
        val bottomSection = findView(R.id.bottom_section)
        bottomSection.visibility = View.VISIBLE
        timeBadge = findView(R.id.portrait_time_badge) as TextView

        if (isLandscape()) {
            timeBadge = findView(R.id.landscape_time_badge) as TextView
        }

        val timeLineSeekBar = controlBar.timeLineSeekBar

        val landscape = isLandscape()

        controlBar.setPlayVisible(landscape)
        if (landscape) {
            playButton = controlBar.playButton
        }

        ViewUtil.setVisible(separatePlayButton, isLandscape().not())

        // Runs after layout, when weatherCellsController is expected to exist because
        // setupWeatherCells follows bindViews in onViewCreated.
        ViewUtil.doOnLayout(bottomSection) { onRetryBar(timeLineSeekBar) }

        RadarLog.debug("Radar::RadarFragment", "onRetry")
        timeLineSeekBar.onTilesRetry.add { onRetryTiles() }

        timeLineSeekBar.onWeatherRetry.add { onRetryWeatherCells() }
    }

    /**
     * Attaches the weather bar to the controller and redraws it.
     */
    private fun onRetryBar(timeLineSeekBar: TimeLineSeekBar) {
        val bar = timeLineSeekBar.weatherCellsBar
        weatherCellsController.attachBar(bar)
        bar.update()
    }

    /**
     * Reloads the tiles and refreshes the bar state at once, instead of waiting for the next load
     * event.
     */
    private fun onRetryTiles() {
        tileOverlayController.load()
        updateTimeBarState()
    }

    private fun onRetryWeatherCells() {
        weatherCellsController.load()
    }

    /**
     * Builds one seek bar mark per timeline frame and starts the thumb on the first frame marked
     * current; it does nothing for an empty timeline. For example, with 5 frames the max is 4, the
     * marks sit at progress 0, 0.25, 0.5, 0.75 and 1, and if frame 3 is current the thumb starts
     * at 3.
     */
    private fun setupTimeline() {

        val controlBar = controlBar
        val seekbar = controlBar.timeLineSeekBar
        val timeline = viewModel.getTimeline()
        if (timeline.isEmpty()) return

        val nowLabel = RadarViewModel.nowLabel()

        // index of the first frame marked as current
        val tileIndex = timeline.indexOfFirst { (it as RadarFrame).isCurrent }
        // indexOfFirst yields -1 when no frame is current, and that value is passed on to
        // setProgress unchanged.
        val seekBarGroupIndex = tileIndex

        seekbar.setMax(timeline.size - 1)

        val tileBars = ArrayList<TimeMark>()
        val locationInfo = weatherCellsController.getLocationModel().getLocationInfo()

        checkNotNull(locationInfo)

        timeline.forEachIndexed { i, item ->
            val tile = item as RadarFrame
            val timeLabel: String
            // Current frames get the "now" label, and every other frame gets its time formatted in
            // the location's time zone.
            if (tile.isCurrent) {
                timeLabel = nowLabel
            } else {
                val tileTime = tile.getTime()
                val tileDate = DateUtil.toLocalTime(tileTime, locationInfo.getTimeZone())
                timeLabel = RadarViewModel.formatTime(tileDate)
            }

            val progress = i.toFloat() / (timeline.size - 1)
            tileBars.add(TimeMark(timeLabel, tile.isCurrent, tile.getTime(), progress))
        }

        seekbar.setValues(tileBars)
        seekbar.setProgress(seekBarGroupIndex)
        seekbar.setProgressChangeListener(object : TimeLineSeekBar.ProgressChangeListener {
            // Keeps the last reported progress so repeated callbacks for the same position do not
            // call onTimeSelected again; it starts at the initial thumb index.
            private var progress = seekBarGroupIndex

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (this.progress == progress) return
                this.progress = progress

                onTimeSelected(progress, fromUser)
            }

            override fun onTrackingStart(seekBar: SeekBar) {
                onSeekStart()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onSeekStop()
            }
        })
    }

    /**
     * Creates and starts the view model. When arguments exist, missing lat/long keys fall back to
     * built-in defaults; this is also the case when createArguments dropped NaN coordinates.
     * Without arguments, no location is set here.
     */
    private fun initViewModel() {
        viewModel = RadarViewModel()
        var markerName: String? = null
        val args = arguments
        if (args != null) {
            val lat = args.getDouble("extra_lat", 40.705311)
            val lon = args.getDouble("extra_long", -74.2581954)
            viewModel.setLocation(GeoPoint(lat, lon))

            markerName = args.getString("extra_resolved_location_id")
            if (markerName != null) {
                viewModel.setResolvedLocationId(markerName)
            }
        }

        viewModel.start()
    }

    companion object {
        /**
         * Coordinates are stored only when both are numbers; otherwise initViewModel's defaults
         * apply. subjectId is stored even when null.
         */
        fun createArguments(latitude: Double, longitude: Double, subjectId: String?): Bundle {
            val extras = Bundle()
            if (!java.lang.Double.isNaN(latitude) && !java.lang.Double.isNaN(longitude)) {
                extras.putDouble("extra_lat", latitude)
                extras.putDouble("extra_long", longitude)
            }
            extras.putString("extra_resolved_location_id", subjectId)
            return extras
        }

        /**
         * Clones the drawable from its constant state and mutates the clone, so the tint does not
         * change other users of the same resource. The background is set only when the clone is a
         * GradientDrawable, and checkNotNull throws if the drawable has no constant state.
         */
        private fun applyTintedBackground(view: View, drawable: Drawable, tint: Int) {
            val stateDrawable = drawable.constantState
            checkNotNull(stateDrawable)
            val drawableClone = stateDrawable.newDrawable().mutate()

            if (drawableClone is GradientDrawable) {
                drawableClone.setColor(tint)
                view.background = drawableClone
            }
        }
    }
}

/*
 * Produces screenshot files from a table of shot presets. A popup menu picks a shot id. loadShot
 * turns that id's ShotConfig into a debug clock offset, canned current and forecast weather and a
 * location name, and applyCurrentShot then sets overlays and the inspector. prepareAndRun runs two
 * steps inside a CompositeTask and calls back only after both finish: a locale step renames the
 * location for the locale at shotIndex, and a landscape step selects the landscape, waits for
 * season loading and renders. captureNextShot uses that callback to export the screen, and
 * advanceShot walks shotIndex through LocaleRegistry.locales while startAllShots is active.
 */
package app.locale

import action.Action
import app.releases.DecorVisibilityController
import device.Device
import geo.GeoId
import geometry.Point2
import i18n.Localizer
import app.landscape2.Landscape
import app.location.LocationInfo
import app.location.LocationModel
import platform.Platform
import rs.core.event.EventListener
import rs.core.file.AuthState
import rs.core.file.LocalFile
import rs.core.json.JsonLoadTask
import rs.core.task.CompositeTask
import rs.core.task.ImmediateTask
import rs.core.task.TaskEvent
import rs.lib.mp.ui.MenuItem
import rs.lib.mp.ui.PopupMenu
import rs.lib.mp.ui.ProgressDialog
import time.Clock
import app.preload.AppWindow
import app.preload.WindowController
import yo.lib.mp.model.debug.DebugWeatherUtil

/**
 * All shot state lives in this instance's fields, and lambdas posted to the GL, main and landscape
 * threads read and write them, so overlapping runs share it; shotInProgress is the only guard.
 */
class ShotController(private val stage: AppWindow) {
    /**
     * Relative output path set by startCaptureFile; prepareOutputFile prefixes it with
     * AuthState.getRootPath().
     */
    private var fileName: String? = null
    /**
     * Id of the shot last passed to loadShot, empty until then. It picks the ShotConfig in
     * prepareAndRun, the city name and city code in each locale, the overlay cases and the file
     * name, so every capture reuses it until another shot is loaded.
     */
    private var currentId = ""
    /**
     * Dialog from showProgress for the export in progress; onCaptureDone requires it to be
     * non-null.
     */
    private var progressDialog: ProgressDialog? = null
    private var menu: PopupMenu? = null
    /**
     * These flags record what applyCurrentShot and onRendered changed, so that resetOverlays
     * undoes only those before the next shot.
     */
    private var timeOverlayShown = false
    private var cloudShadowHidden = false
    private var sunShadowHidden = false
    /**
     * Play state saved by pausePlayback when the menu opens and restored when it closes;
     * togglePlay flips it and applies the result.
     */
    private var wasPlaying = false
    /**
     * Index into LocaleRegistry.locales, not into the shot table: it picks the locale, geo id,
     * city code and output folder for the current shot id.
     */
    private var shotIndex = 0
    /**
     * Set by captureNextShot and cleared by advanceShot after the export finishes; a second
     * request made in between only shows a toast.
     */
    private var shotInProgress = false
    /**
     * While true, advanceShot starts the next capture itself until shotIndex wraps past the last
     * locale.
     */
    private var runAllShots = false

    /**
     * Built once on first use, so a later change to DecorVisibilityController.FORCE_VISIBLE is not
     * seen here; loadShot builds its own fresh table.
     */
    private val shotMap: Map<String, ShotConfig> by lazy {
        buildShotTable()
    }

    private class ShotConfig {
        var dayScene: String? = null
        var nightScene: String? = null
        var startTime: Long = 0
        var forecastStart: Long = 0
        var forecastEnd: Long = 0
        var endTime: Long = 0
        /**
         * forecastLocked decides whether the inspector opens full view on phones and showInfo
         * decides it on tablets; on TV it always opens.
         */
        var forecastLocked = false
        var showInfo = false
        var currentWeather: String? = null
        /**
         * Fallback city name, used when the locale has no name for the shot; applyShotInfo also
         * sets it on load.
         */
        var location: String? = null
    }

    /**
     * Called once both weather loads of loadShot have finished. It pushes the new moment to the
     * model and adjusts overlay and inspector for the device. It then reruns the locale and
     * landscape steps with a no-op callback, so no file is exported from this path.
     */
    private fun applyCurrentShot() {
        val stage = this.stage
        val scene = stage.glView.mainScreen()
        val s = stage.modelHolder
        val d = s.mainMomentModel
        d.invalidateAll()
        d.moment.apply()
        d.scheduleValidate()
        d.moment.apply()
        // Only these two shots get the compact weather overlay, and never on TV; resetOverlays
        // hides it when the next shot loads.
        if (currentId == "2" || currentId == "village_sunset") {
            if (!Device.isTv()) {
                showOverlay()
            }
        }
        val inspectorController = scene.inspectorFolderController
        inspectorController.invalidate()
        // getValue throws if currentId is not a key of the cached table.
        val shotInfo = shotMap.getValue(currentId)
        // Example: shot "1" from the table without FORCE_VISIBLE has forecastLocked true, so a
        // phone opens the inspector, and showInfo true does the same on a tablet. For
        // "village_sunset" both are false, so the inspector stays closed except on TV.
        val isOpened = if (Device.isTv()) {
            true
        } else if (Device.isTablet()) {
            shotInfo.showInfo
        } else {
            shotInfo.forecastLocked
        }
        inspectorController.setFullViewActive(isOpened)
        prepareAndRun(shotIndex) { unitValue() }
    }

    private fun unitValue() {

    }

    /**
     * Every branch leads to captureWhenReady or captureScreen, and onFinishCallback runs only
     * after captureScreen's render has been queued twice.
     */
    private fun loadLandscape(id: String?, onFinishCallback: Action) {
        val stage = this.stage
        var value = id
        // The same landscape is already shown, so selection is skipped and control goes straight
        // to the geo and season check.
        if (value == stage.glView.landscape.info?.id) {
            captureWhenReady(onFinishCallback)
            return
        }
        if (value != null) {
            // The photo shot has no bundled landscape. Its id is replaced by a URL built from the
            // locale's city code for currentId, or "640" when the locale lists none.
            if ("photo_lansdcape" == id) {
                val locale = LocaleRegistry.locales[shotIndex]
                val city = locale.cityCodes[currentId] ?: "640"
                value = "http://landscape.${Platform.domain}/l/${city}"
            }
            // A null task means no selection was started, so control falls through to
            // captureWhenReady below.
            val task = stage.glAtomicSelectLandscape(value, true)
            if (task != null) {
                task.onFinishSignal.add(object : EventListener<TaskEvent> {
                    override fun onEvent(event: TaskEvent) {
                        val glView = stage.glView
                        val monitor = glView.landscape
                        // Selection can finish while the season is still loading; in that case the
                        // capture waits for seasonLoadFinished.
                        if (monitor.isLoadingSeason) {
                            val listener = ShotWaitListener(this@ShotController, onFinishCallback)
                            monitor.seasonLoadFinished.add(listener)
                        } else {
                            captureAfterWait(onFinishCallback)
                        }
                    }
                })
                return
            }
        }
        // Reached when the id is null or no selection task was returned; the landscape already
        // shown is captured.
        captureWhenReady(onFinishCallback)
    }

    /**
     * Both children are ImmediateTasks that are finished by hand: localeTask by applyLocaleName on
     * the main thread, and landscapeTask once loadLandscape's capture has rendered. callback runs
     * only when both are done, in whichever order they finish.
     */
    private fun prepareAndRun(shotIndex: Int, callback: Action) {
        val stage = this.stage
        val session = stage.modelHolder
        val d = session.mainMomentModel
        val location1 = d.location
        val shotInfo = shotMap[currentId]
        // Throws IllegalStateException when currentId has no entry, for example while it is still
        // empty before any loadShot.
        checkNotNull(shotInfo)
        val localeTask = ImmediateTask()
        localeTask.name = "locale"
        val landscapeTask = ImmediateTask()
        landscapeTask.name = "landscape"
        val composite = CompositeTask()
        composite.name = "asyncShot"
        composite.add(localeTask)
        composite.add(landscapeTask)
        composite.onFinishCallback = {
            callback.run()
        }
        composite.start()

        app.thread.Clock.mainThread.post { withShotData(shotIndex, this, location1, shotInfo, localeTask) }

        loadLandscape(shotInfo.currentWeather) { finishTask(landscapeTask) }
    }

    /**
     * Loads the locale at shotIndex, then renames the location once it is ready; ctrl is this
     * controller, passed through from prepareAndRun.
     */
    private fun withShotData(
        shotIndex: Int,
        ctrl: ShotController,
        location1: LocationModel,
        shotInfo: ShotConfig,
        localeTask: ImmediateTask,
    ) {
        val locale = LocaleRegistry.locales[shotIndex]
        LocaleRegistry.load(locale) {
            applyLocaleName(ctrl, location1, locale, shotInfo, localeTask)
        }
    }

    /**
     * Picks the city name for the shot in this locale in this order: the locale's name for the id,
     * then for village_summer the locale's name for "1", then the shot's own location. If none is
     * found, the location name is reset. Example: shot "2" is looked up as "1", so both classic
     * shots share one city name.
     */
    private fun applyLocaleName(
        ctrl: ShotController,
        location1: LocationModel,
        locale: LocaleRegistry.LocaleInfo,
        shotInfo: ShotConfig,
        localeTask: ImmediateTask,
    ) {
        if (ctrl.currentId != "") {
            var id = ctrl.currentId
            if (id == "2") {
                id = "1"
            }
            val location: LocationInfo = checkNotNull(location1.info())
            var name = locale.cityNames[id]
            if (id == "village_summer" && name == null) {
                name = locale.cityNames["1"]
            }
            if (name == null) {
                name = shotInfo.location
            }
            if (name != null) {
                location.setName(name)
            } else {
                location.resetName()
            }
            location.apply()
            val weather = location1.getWeatherController()
            weather.invalidate()
            weather.commit()
        }
        // Called even when currentId is empty, so the composite in prepareAndRun can still finish.
        localeTask.done()
    }

    private fun finishTask(task: ImmediateTask) {
        task.done()
    }

    /**
     * Undoes only what the flags say was changed; each clear call also resets its own flag.
     */
    private fun resetOverlays() {
        if (timeOverlayShown) {
            hideOverlay()
        }
        if (cloudShadowHidden) {
            clearCloudShadow()
        }
        if (sunShadowHidden) {
            clearSunShadow()
        }
    }

    /**
     * Reverses showOverlay: compact mode is turned off and the provider's tutorial is stopped.
     */
    private fun hideOverlay() {
        timeOverlayShown = false
        val provider = stage.weatherProvider
        provider.setCompact(false)
        provider.stopTutorial()
    }

    /**
     * Keys must match the menu ids and the per-locale city codes; insertion order is kept by
     * LinkedHashMap. Shots "1" and "2" depend on FORCE_VISIBLE.
     */
    private fun buildShotTable(): Map<String, ShotConfig> {
        val table = LinkedHashMap<String, ShotConfig>()
        // Only shots "1" and "2" differ by this flag; the rest of the table is the same either
        // way.
        if (DecorVisibilityController.FORCE_VISIBLE) {
            val b1 = ShotConfig()
            b1.dayScene = "currentWinter"
            b1.nightScene = "forecastWinter"
            b1.startTime = Clock.makeTime(2017, 1, 11, 10, 30, 0)
            b1.endTime = Clock.makeTime(2017, 1, 11, 18, 30, 0)
            b1.showInfo = true
            b1.currentWeather = "com.yowindow.village"
            table["1"] = b1

            val b2 = ShotConfig()
            b2.dayScene = "currentWinter"
            b2.nightScene = "forecastWinter"
            b2.startTime = Clock.makeTime(2017, 1, 11, 10, 30, 0)
            b2.showInfo = false
            b2.currentWeather = "com.yowindow.village"
            table["2"] = b2
        } else {
            val b1 = ShotConfig()
            b1.dayScene = "currentSummerDay"
            b1.nightScene = "forecastSummer"
            b1.startTime = Clock.makeTime(2015, 6, 10, 6, 20, 0)
            b1.forecastStart = Clock.makeTime(2015, 1, 10, 9, 30, 0)
            b1.showInfo = true
            b1.forecastLocked = true
            b1.currentWeather = "com.yowindow.village"
            table["1"] = b1

            val b2 = ShotConfig()
            b2.dayScene = "currentSummerDay"
            b2.nightScene = "forecastSummer"
            b2.startTime = Clock.makeTime(2015, 6, 10, 6, 20, 0)
            b2.forecastStart = Clock.makeTime(2015, 6, 10, 9, 30, 0)
            b2.endTime = Clock.makeTime(2015, 6, 10, 20, 0, 0)
            b2.forecastEnd = Clock.makeTime(2015, 6, 10, 21, 0, 0)
            b2.forecastLocked = true
            b2.showInfo = false
            b2.currentWeather = "com.yowindow.village"
            table["2"] = b2
        }
        // The entries from here on are added whatever FORCE_VISIBLE is.
        val b3 = ShotConfig()
        b3.dayScene = "currentSummerNight"
        b3.nightScene = "forecastSummer"
        b3.startTime = Clock.makeTime(2015, 6, 2, 0, 35, 0)
        b3.showInfo = false
        b3.currentWeather = "com.yowindow.airport"
        b3.location = "New York"
        table["airport"] = b3
        val b4 = ShotConfig()
        b4.showInfo = true
        b4.currentWeather = "com.yowindow.seaside"
        b4.location = "Bali"
        b4.dayScene = "currentSummerDay"
        b4.nightScene = "forecastSummer"
        b4.startTime = Clock.makeTime(2015, 5, 10, 9, 15, 0)
        b4.endTime = Clock.makeTime(2015, 5, 11, 18, 54, 0)
        table["seaside"] = b4
        val b5 = ShotConfig()
        b5.dayScene = "currentWinter"
        b5.nightScene = "forecastWinter"
        b5.startTime = Clock.makeTime(2015, 12, 25, 11, 12, 0)
        b5.showInfo = true
        b5.currentWeather = "com.yowindow.oriental"
        b5.location = "Tokyo"
        table["5"] = b5
        val b6 = ShotConfig()
        b6.dayScene = "currentThunderstorm"
        b6.nightScene = "forecastThunderstorm"
        b6.startTime = Clock.makeTime(2014, 7, 22, 14, 5, 0)
        b6.forecastStart = Clock.makeTime(2014, 2, 10, 8, 30, 0)
        b6.forecastLocked = true
        b6.showInfo = true
        b6.currentWeather = "com.yowindow.town"
        b6.location = "Prague"
        table["6"] = b6
        val b7 = ShotConfig()
        b7.dayScene = "currentWinter"
        b7.nightScene = "forecastWinter"
        b7.startTime = Clock.makeTime(2015, 1, 1, 11, 12, 0)
        b7.currentWeather = "com.yowindow.americana"
        b7.forecastLocked = true
        b7.showInfo = true
        b7.location = "Mansfield"
        table["americana"] = b7
        val b8 = ShotConfig()
        b8.dayScene = "currentAutumnDay"
        b8.nightScene = "forecastAutumn"
        b8.startTime = Clock.makeTime(2015, 10, 10, 17, 15, 0)
        b8.currentWeather = "com.yowindow.valley"
        b8.forecastLocked = false
        b8.showInfo = true
        b8.location = "Innsbruck"
        table["8"] = b8
        val b9 = ShotConfig()
        b9.dayScene = "currentFair"
        b9.nightScene = "forecastThunderstorm"
        b9.startTime = Clock.makeTime(2015, 10, 10, 16, 30, 0)
        // This is not a landscape id: loadLandscape swaps this value for a URL built from the
        // locale's city code.
        b9.currentWeather = "photo_lansdcape"
        b9.forecastLocked = false
        b9.showInfo = true
        b9.location = "New York"
        table["9"] = b9
        val b10 = ShotConfig()
        b10.dayScene = "currentSummerDay"
        b10.nightScene = "forecastSummer"
        b10.startTime = Clock.makeTime(2015, 5, 10, 9, 15, 0)
        b10.endTime = Clock.makeTime(2015, 5, 12, 15, 0, 0)
        b10.currentWeather = "com.yowindow.station"
        b10.forecastLocked = false
        b10.showInfo = false
        b10.location = "Budapest"
        table["10"] = b10
        val b11 = ShotConfig()
        b11.dayScene = "currentThunderstorm"
        b11.nightScene = "forecastThunderstorm"
        b11.location = "Atlantic ocean"
        b11.startTime = Clock.makeTime(2021, 7, 22, 14, 5, 0)
        b11.endTime = Clock.makeTime(2021, 7, 23, 6, 4, 0)
        b11.forecastStart = Clock.makeTime(2021, 2, 10, 8, 30, 0)
        b11.showInfo = true
        b11.currentWeather = "com.yowindow.ocean"
        table["ocean_sunrise"] = b11
        val b12 = ShotConfig()
        b12.dayScene = "currentAutumnDay"
        b12.nightScene = "forecastAutumn"
        b12.startTime = Clock.makeTime(2017, 10, 11, 10, 30, 0)
        b12.endTime = Clock.makeTime(2017, 10, 14, 14, 15, 0)
        b12.showInfo = true
        b12.currentWeather = "com.yowindow.village"
        // From here on, keys and variable numbers differ: b12 is stored as "11", b13 as "12" and
        // b14 as "13".
        table["11"] = b12
        val b13 = ShotConfig()
        b13.dayScene = "currentWinter"
        b13.nightScene = "forecastWinter"
        b13.startTime = Clock.makeTime(2017, 1, 11, 18, 30, 0)
        b13.endTime = Clock.makeTime(2017, 1, 13, 19, 0, 0)
        b13.showInfo = false
        b13.currentWeather = "com.yowindow.village"
        table["12"] = b13
        val b14 = ShotConfig()
        b14.dayScene = "currentWinter"
        b14.nightScene = "forecastWinter"
        b14.startTime = Clock.makeTime(2017, 1, 11, 18, 30, 0)
        b14.endTime = Clock.makeTime(2017, 1, 13, 20, 27, 0)
        b14.showInfo = false
        b14.currentWeather = "com.yowindow.town"
        b14.location = "Prague"
        table["13"] = b14
        val b15 = ShotConfig()
        b15.dayScene = "currentSummerDay"
        b15.nightScene = "forecastSummer"
        b15.location = "Oxford"
        b15.startTime = Clock.makeTime(2015, 7, 10, 17, 30, 0)
        b15.forecastStart = Clock.makeTime(2015, 1, 10, 9, 30, 0)
        b15.showInfo = true
        b15.forecastLocked = true
        b15.currentWeather = "com.yowindow.village2"
        table["village_summer"] = b15
        val b16 = ShotConfig()
        b16.location = "Oxford"
        b16.dayScene = "currentSummerDay"
        b16.nightScene = "forecastAutumn"
        b16.startTime = Clock.makeTime(2015, 10, 10, 16, 55, 0)
        b16.forecastLocked = false
        b16.showInfo = false
        b16.currentWeather = "com.yowindow.village2"
        table["village_sunset"] = b16
        val b17 = ShotConfig()
        b17.location = "Oxford"
        b17.dayScene = "currentThunderstorm"
        b17.nightScene = "forecastAutumn"
        b17.startTime = Clock.makeTime(2015, 10, 10, 16, 20, 0)
        b17.forecastLocked = false
        b17.currentWeather = "com.yowindow.village2"
        table["village_autumn"] = b17
        val b18 = ShotConfig()
        b18.location = "Oxford"
        b18.dayScene = "currentFrost"
        b18.nightScene = "forecastFrost"
        b18.startTime = Clock.makeTime(2017, 1, 11, 10, 30, 0)
        b18.endTime = Clock.makeTime(2017, 1, 11, 18, 30, 0)
        b18.currentWeather = "com.yowindow.village2"
        table["village_new_year"] = b18
        return table
    }

    /**
     * A shot id loads that shot. Every id, shot or not, is also posted to dispatchAction on the GL
     * thread, where only the command ids do anything.
     */
    private fun handleMenuId(id: String) {
        if (shotMap[id] != null) {
            markShot(id)
        }
        stage.glThreadController.post { dispatchAction(id, this) }
    }

    /**
     * Ids that are not commands, including shot ids, match no branch and are ignored.
     */
    private fun dispatchAction(id: String, ctrl: ShotController) {
        when (id) {
            "pause" -> ctrl.togglePlay()
            "resetLandscapeContext" -> ctrl.resetContext()
            "shotsProcess" -> ctrl.startAllShots()
        }
    }

    /**
     * Points the landscape's geo settings at the current locale's geo id, or at the default one
     * when the locale has none. It then captures at once, or after the season load ends.
     */
    private fun captureWhenReady(onFinishCallback: Action?) {
        val stage = this.stage
        val value = stage.glView
        val landscape = value.landscape
        val context = value.landscape.context
        val locales = LocaleRegistry.locales
        context.geoSettings.setGeoId(locales[shotIndex].geoId ?: GeoId.createDefault())
        context.commit()
        // LandscapeReadyListener removes itself and goes straight to captureScreen, so the geo id
        // is not set a second time.
        if (landscape.isLoadingSeason) {
            landscape.seasonLoadFinished.add(LandscapeReadyListener(landscape, this, onFinishCallback))
        } else {
            captureScreen(onFinishCallback)
        }
    }

    /**
     * Runs after each export. Example with 3 locales: indexes 0, 1 and 2 are captured, then the
     * increment after 2 gives 3, which equals the size, so shotIndex returns to 0 and the run
     * stops. Outside a run, each call moves one locale on.
     */
    private fun advanceShot() {
        shotInProgress = false
        shotIndex++
        if (shotIndex == LocaleRegistry.locales.size) {
            shotIndex = 0
            runAllShots = false
        } else if (runAllShots) {
            captureNextShot()
        }
    }

    /**
     * Flips the saved play state instead of reading the live one, so it also changes what
     * restorePlayState will apply later.
     */
    private fun togglePlay() {
        wasPlaying = !wasPlaying
        stage.glView.landscape.setPlay(this.wasPlaying)
    }

    /**
     * The landscape is deactivated before the shot is taken. captureShot gets currentId as its
     * name, and its callback continues the chain in onRendered.
     */
    private fun captureScreen(onFinishCallback: Action?) {
        val landscape = stage.glView.landscape
        landscape.onDeactivate()
        landscape.captureShot("" + currentId) { onRendered(landscape, onFinishCallback) }
    }

    /**
     * The airport shot gets a fixed sun point in the sky renderer before the renderer is
     * invalidated; resetOverlays clears it on the next load.
     */
    private fun onRendered(landscape: Landscape, onFinishCallback: Action?) {
        if (currentId == "airport") {
            setShadowOffset()
        }
        landscape.getRenderer().invalidate()
        landscape.threadController.post { onRenderQueued(landscape, onFinishCallback) }
    }

    private fun onRenderQueued(landscape: Landscape, onFinishCallback: Action?) {
        // Posts once more so the callback runs a frame later
        landscape.threadController.post { runCallback(onFinishCallback) }
    }

    /**
     * With a null callback the chain just ends here.
     */
    private fun runCallback(onFinishCallback: Action?) {
        onFinishCallback?.run()
    }

    /**
     * Builds e.g. "store_shots/<code>/t_airport.png" for a tablet, or
     * "store_shots/<code>/p12_ny.png" on a phone with FORCE_VISIBLE. Tablet gives "t", phone "p",
     * and TV overrides both with "tv".
     */
    private fun prepareFileName() {
        val locale = LocaleRegistry.locales[shotIndex]
        var device = if (Device.isTablet()) {
            "t"
        } else {
            "p"
        }
        if (Device.isTv()) {
            device = "tv"
        }
        val forceNewYear = if (DecorVisibilityController.FORCE_VISIBLE) {
            "_ny"
        } else {
            ""
        }
        var name = currentId
        // Non-numeric ids get a leading underscore in the file name
        if (name.toIntOrNull() == null) {
            name = "_" + name
        }
        // The path is relative; prepareOutputFile adds the root and creates the locale folder.
        val path = "store_shots/" + locale.code + "/" + device + name + forceNewYear + ".png"
        // The export itself is started on the main thread.
        app.thread.Clock.mainThread.post { saveScreenshot(path) }
    }

    private fun saveScreenshot(path: String) {
        startCaptureFile(path)
    }

    /**
     * Records whether the landscape was playing before pausing it, so closing the menu resumes
     * playback only if it was playing.
     */
    private fun pausePlayback() {
        val value = stage.glView
        val layoutBox = value.landscape
        wasPlaying = layoutBox.isPlay()
        if (layoutBox.isPlay()) {
            layoutBox.setPlay(false)
        }
    }

    /**
     * Restarts from the first locale for the shot that is currently loaded. If a capture is
     * already in progress, captureNextShot only shows a toast, while the flag and index set here
     * stay as they are.
     */
    fun startAllShots() {
        runAllShots = true
        shotIndex = 0
        captureNextShot()
    }

    /**
     * Exports the current screen to a path relative to the root. It uses the same progress dialog
     * as a shot run, and because onCaptureDone calls advanceShot, a direct call also moves
     * shotIndex on.
     */
    fun startCaptureFile(path: String) {
        fileName = path
        prepareOutputFile()
    }

    /**
     * Example: root "/r" and fileName "store_shots/en/p12.png" give the directory
     * "/r/store_shots/en", which is created before the export writes the file.
     */
    private fun prepareOutputFile() {
        showProgress()
        val fullPath = "${AuthState.getRootPath()}/${fileName}"
        val lastSlash = fullPath.lastIndexOf("/")
        if (lastSlash == -1) throw RuntimeException("""Unexpected path, "/" missing""")
        val dirPath = fullPath.substring(0, lastSlash)
        LocalFile(dirPath).mkdirs()
        val task = stage.nativeUi.exportScreenshotTask(fullPath, 0)
        task.onFinishCallback = { onCaptureDone(it) }
        task.start()
    }

    /**
     * When the menu closes, the play state saved when it opened is restored on the GL thread.
     */
    private fun onMenuEvent(event: PopupMenu) {
        stage.glThreadController.post { restorePlayState() }
    }

    private fun restorePlayState() {
        stage.glView.landscape.setPlay(wasPlaying)
    }

    private fun onMenuSelect(event: MenuItem) {
        handleMenuId(event.id)
    }

    /**
     * A new dialog is made for each export and replaces the stored reference; onCaptureDone
     * dismisses the latest one.
     */
    private fun showProgress() {
        val dialog = stage.nativeUi.createProgressDialog()
        this.progressDialog = dialog
        dialog.setTitle("Taking screenshot")
        dialog.setText(Localizer.translate("Please wait..."))
        dialog.show()
    }

    /**
     * Marks the overlay as shown so resetOverlays undoes compact mode on the next shot.
     */
    private fun showOverlay() {
        timeOverlayShown = true
        val provider = stage.weatherProvider
        provider.setCompact(true)
        provider.start2()
    }

    /**
     * Returns the model to live time with no canned weather and no overrides, undoing what
     * loadShot set. currentId is kept, so a later capture still uses the last shot's settings.
     */
    private fun resetContext() {
        resetOverlays()
        // Zero replaces the offset that loadShot set with setDebugTime.
        Clock.setDebugTime(0)
        val session = stage.modelHolder
        val d = session.mainMomentModel
        val location1 = d.location
        d.moment.setLive(true)
        d.moment.apply()
        location1.weather.current.setJson(null)
        location1.weather.forecast.setJson(null)
        location1.getOverrides().clear()
        d.invalidateAll()
        d.scheduleValidate()
    }

    /**
     * Expects the dialog from showProgress; a null one throws IllegalStateException before
     * advanceShot can run.
     */
    private fun onCaptureDone(event: TaskEvent) {
        val dialog = progressDialog
        checkNotNull(dialog)
        dialog.dismiss()
        advanceShot()
    }

    /** Closes what the controller opened: the progress dialog of a capture still running, the menu. */
    fun dispose() {
        progressDialog?.dismiss()
        progressDialog = null
        menu = null
    }

    /**
     * Captures the loaded shot for the locale at shotIndex. prepareAndRun sets the name and
     * landscape, then captureNow builds the file name and exports.
     */
    fun captureNextShot() {
        if (shotInProgress) {
            app.thread.Clock.mainThread.post { logSkipped() }
            return
        }
        shotInProgress = true
        prepareAndRun(shotIndex) { captureNow() }
    }

    private fun logSkipped() {
        stage.nativeUi.showToast("take skipped because screenshot is being taken", WindowController.Duration.SHORT)
    }

    private fun captureNow() {
        prepareFileName()
    }

    /**
     * Drops the fixed sun point set by setShadowOffset, so the sky renderer no longer uses the
     * forced position.
     */
    private fun clearSunShadow() {
        sunShadowHidden = false
        val stage = this.stage
        val glView = stage.glView
        val renderer = glView
        renderer.landscape.landscapeView.getSkyRenderer().cachedSunPoint = null
    }

    /**
     * Clears the same cachedSunPoint as clearSunShadow, but resets cloudShadowHidden instead.
     */
    fun clearCloudShadow() {
        cloudShadowHidden = false
        val stage = this.stage
        val glView = stage.glView
        val renderer = glView
        renderer.landscape.landscapeView.getSkyRenderer().cachedSunPoint = null
    }

    /**
     * Entry point for ShotWaitListener and the landscape-selection callback. It reapplies the geo
     * id and rechecks season loading before capturing.
     */
    internal fun captureAfterWait(onFinishCallback: Action?) {
        captureWhenReady(onFinishCallback)
    }

    /**
     * Entry point for LandscapeReadyListener; the season has already loaded, so it captures at
     * once.
     */
    internal fun captureWithLandscape(onFinishCallback: Action?) {
        captureScreen(onFinishCallback)
    }

    /**
     * Runs on the GL thread after markShot. currentId is set and overlays are cleared before the
     * lookup, so an unknown id still leaves currentId changed when the toast appears.
     */
    fun loadShot(id: String) {
        val table = buildShotTable()
        currentId = id
        resetOverlays()
        val shotInfo = table[id]
        if (shotInfo == null) {
            stage.nativeUi.showToast("Shot not found, id=$id", WindowController.Duration.SHORT)
            return
        }
        val session = stage.modelHolder
        val d = session.mainMomentModel
        val location1 = d.location
        val moment = d.moment
        val momentTime = moment.timeZone
        val startTime = shotInfo.startTime
        // The debug clock is offset by startTime minus the getTimeZone value in milliseconds.
        var timeDelta = startTime - (3600000L * momentTime).toLong()
        // Example: timeZone 2 subtracts 7,200,000 ms from startTime, and timeZone -5.5 adds
        // 19,800,000 ms.
        Clock.setDebugTime(timeDelta)
        val endTime = shotInfo.endTime
        // An endTime of 0 means the shot has none, so the moment runs live; otherwise the moment
        // is pinned to endTime, shifted by the same time zone amount.
        if (endTime != 0L) {
            timeDelta = (endTime - 3600000L * momentTime).toLong()
            d.moment.setLocalTime(timeDelta)
        } else {
            d.moment.setLive(true)
        }
        // The location name is set on the main thread, apart from the weather loads below.
        app.thread.Clock.mainThread.post { applyShotInfo(location1, shotInfo) }
        // timeDelta now holds Clock.now(), read after setDebugTime. The day callback captures the
        // variable, so it uses this value.
        timeDelta = Clock.now()
        val composite = CompositeTask()
        val dayLoad = JsonLoadTask("assets://weather/" + shotInfo.dayScene + ".js")
        dayLoad.onFinishCallback = { adjustCurrentTime(timeDelta, location1, it) }
        composite.add(dayLoad)
        val nightLoad = JsonLoadTask("assets://weather/" + shotInfo.nightScene + ".js")
        nightLoad.onFinishCallback = { adjustForecastTime(momentTime, location1, it) }
        composite.add(nightLoad)
        // applyShot runs once both JSON loads have finished.
        composite.onFinishCallback = { applyShot() }
        composite.start()
    }

    /**
     * Adjusts the start time of the loaded day scene with timeDelta and installs it as the current
     * weather; a missing JSON throws.
     */
    private fun adjustCurrentTime(timeDelta: Long, location1: LocationModel, event: TaskEvent) {
        val task = event.task as JsonLoadTask
        val json = checkNotNull(task.getJson())
        val dom = DebugWeatherUtil.adjustCurrentDomStartTime(json, timeDelta)
        val currentWeatherController = location1.weather.current
        currentWeatherController.setJson(dom)
    }

    /**
     * Adjusts the night scene with the time zone value f and installs it as the forecast; a
     * missing JSON throws.
     */
    private fun adjustForecastTime(f: Float, location1: LocationModel, event: TaskEvent) {
        val task = event.task as JsonLoadTask
        val json = checkNotNull(task.getJson())
        val dom = DebugWeatherUtil.adjustForecastDomStartTime(json, f)
        val currentWeatherController = location1.weather.forecast
        currentWeatherController.setJson(dom)
    }

    private fun applyShot() {
        applyCurrentShot()
    }

    /**
     * The name is set only when the shot has a location; otherwise the current name stays until
     * applyLocaleName picks one.
     */
    private fun applyShotInfo(location1: LocationModel, shotInfo: ShotConfig) {
        val location: LocationInfo = checkNotNull(location1.info())
        val name = shotInfo.location
        if (name != null) {
            location.setName(name)
        }
        val provider = location1.getWeatherController()
        provider.invalidate()
        provider.commit()
    }

    /**
     * The location is selected on the calling thread before the posted loadShot runs on the GL
     * thread.
     */
    fun markShot(id: String) {
        val location1 = stage.modelHolder.mainMomentModel.location
        location1.select("2640729")
        stage.glThreadController.post { loadShot(id) }
    }

    fun showSunsetShot() {
        markShot("village_sunset")
    }

    /**
     * Pauses playback first, and the close handler restores it. Item ids must be shotMap keys or
     * dispatchAction commands, or handleMenuId does nothing for them.
     */
    fun showMenu() {
        stage.glThreadController.post { pausePlayback() }
        var menu = this.menu
        if (menu == null) {
            val items = ArrayList<MenuItem>()
            items.add(MenuItem("Village, summer", "village_summer"))
            items.add(MenuItem("Village, sunset", "village_sunset"))
            // This id matches the table entry keyed "village_autumn".
            items.add(MenuItem("Village, autumn storm", "village_autumn"))
            items.add(MenuItem("Village, New Year", "village_new_year"))
            if (DecorVisibilityController.FORCE_VISIBLE) {
                items.add(MenuItem("New Year, night", "1"))
                items.add(MenuItem("New Year, day", "2"))
            } else {
                items.add(MenuItem("Classic, Current, Summer, day", "1"))
                items.add(MenuItem("Classic, Summer, night", "2"))
            }
            items.add(MenuItem("Ocean, sunrise", "ocean_sunrise"))
            items.add(MenuItem("Classic, Autumn, rain", "11"))
            items.add(MenuItem("Classic, New Year, night", "12"))
            items.add(MenuItem("Town, New Year night", "13"))
            // The Airport, Seaside and Americana shots are keyed "airport", "seaside" and
            // "americana".
            items.add(MenuItem("Airport, Summer, night", "airport"))
            items.add(MenuItem("Seaside, nice weather", "seaside"))
            items.add(MenuItem("Oriental, Winter", "5"))
            items.add(MenuItem("Town, Rain", "6"))
            items.add(MenuItem("Americana, Winter", "americana"))
            items.add(MenuItem("Valley, Autumn", "8"))
            items.add(MenuItem("Photo, fair", "9"))
            items.add(MenuItem("Station", "10"))
            items.add(MenuItem("Reset landscape context", "resetLandscapeContext"))
            items.add(MenuItem("Play/Pause", "pause"))
            items.add(MenuItem("Start shots process", "shotsProcess"))
            menu = stage.nativeUi.createMenu(items)
            menu.setOnClose { onMenuEvent(it) }
            menu.setOnSelect { onMenuSelect(it) }
        }
        menu.show()
    }

    /**
     * Inside this method the local name stage refers to the sky renderer. Example: width 1000,
     * height 800 and UI scale 2 put the sun point at (580, 400). All pending changes are flagged
     * so that validate processes the new point.
     */
    fun setShadowOffset() {
        sunShadowHidden = true
        val value = stage.glView
        val landscape = value.landscape
        val landscapeView = landscape.landscapeView
        val stage = landscapeView.getSkyRenderer()
        stage.cachedSunPoint = Point2(
            stage.width * 0.58f,
            stage.height - value.mainScreen().uiManager.scale * 200
        )
        stage.getPendingChanges().all = true
        stage.validate()
    }

    companion object
}

/*
 * Loads the sprite tree that draws a season book for the current season, swaps it in on attach or
 * when the season changes, and fades it in over a flat tint stub. Loads come from files under the
 * landscape assets path or, once setLandscape is called, from appdata downloads whose use is
 * marked for retention. Each load is built by createSeasonLoadTask: its start handler opens
 * landscape.beginSeasonLoad, and its finish handler installs the tree and closes with
 * endSeasonLoad. seasonLoadTask and loadingSeasonId describe the load in flight and are cleared
 * together when it ends. A GL context change reloads the tree, deferred until attach if the part
 * is detached.
 */
package app.season.landscape

import logging.Log
import time.Timer
import app.landscape2.Landscape
import app.landscape2.SpriteTreeDownloadTask
import rs.core.file.AuthState
import rs.core.event.EventListener
import rs.core.p
import rs.core.severe
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.RendererTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import app.thread.Clock
import debug.DebugFlags

abstract class SpriteTreeSeasonBook(id: String) : SeasonBook(id) {

    /**
     * Where the season resources are loaded from.
     * 1 - files under the landscape assets path, default
     * 2 - individual appdata files
     */
    private var fileResidence = 1

    /**
     * Passed to the appdata download task; set only by setLandscape.
     */
    private var landscapeIndex: Int = 0

    /**
     * Resolved in setLandscape. It prefixes the download URL, the local appdata folder and the
     * usage-mark file path, so it must be set before mode 2 loads.
     */
    private var nativeLandscapePath: String? = null

    /**
     * Optional subfolder of the season resources under the assets path
     */
    var seasonSubPath: String? = null

    /**
     * True between attachSpriteTree and clearSpriteTree, unlike attached, which follows the part's
     * own attach state.
     */
    protected var attached2 = false
    private var seasonLoadTask: RendererTask? = null
    /**
     * Tree of the season currently shown or ready to show; disposed when a newer one replaces it
     * and on dispose.
     */
    protected var spriteTree: SpriteTree? = null
    /**
     * Tint drawn while no season tree is visible. At most one exists at a time, since
     * addLandscapeStub throws otherwise.
     */
    private var landscapeStub: LandscapeTint? = null

    /**
     * If not null - there is pending load for this seasonId
     */
    private var loadingSeasonId: String? = null

    private var seasonFadeInTimer: Timer? = null
    /**
     * Alpha of the tree's container while it fades in, from 0 to 1.
     */
    private var fadeAlpha = 0f
    /**
     * Set when a GL change arrives while the part is detached, so the next onAttach starts a full
     * reload instead of reusing the tree.
     */
    private var pendingLoad = false
    /**
     * Set by the start handler, then checked and reset in onFinish to spot a finish whose start
     * was never seen.
     */
    private var seasonLoadStarted = false

    /**
     * Passed to the season load task; when true, the loaded texture is also registered with the landscape
     */
    var isPreloadEnabled = false

    /**
     * Adds stub before season load.
     */
    protected var createLandscapeStub = true

    private fun addLandscapeStub() {
        if (landscapeStub != null) {
            throw RuntimeException("landscapeStub is not null")
        }
        val stub = LandscapeTint(getRequiredPart())
        val horizonY = getRequiredPart().getHorizonY().toFloat()
        val stubContainer = sprite as DisplayObjectContainer
        stubContainer.addChild(stub)
        // The stub starts one meter above the horizon and reaches the bottom. With horizonY 300,
        // 10 pixels per meter and height 600, it spans y 290 to 600, 310 pixels high.
        stub.y = horizonY - 1 * getPixelsPerMeter()
        stub.width = getRequiredPart().landscapeWidth.toFloat()
        stub.height = getRequiredPart().landscapeHeight - horizonY + 1 * getPixelsPerMeter()
        landscapeStub = stub
    }

    /**
     * Adds the tree root under the sprite and makes it the container that children attach to; if a
     * stub is still shown, the root fades in over it.
     */
    private fun attachSpriteTree() {
        attached2 = true
        val root = checkNotNull(spriteTree).getRoot()

        (sprite as DisplayObjectContainer).addChild(root)
        container = root

        if (landscapeStub != null) {
            updateFadeIn()
        }

        onSpriteTreeAttached()
    }

    /**
     * Requires a stub; removes it from the sprite and disposes it.
     */
    private fun removeLandscapeStubNow() {
        val stubContainer = sprite as DisplayObjectContainer
        val landscapeStub2 = checkNotNull(landscapeStub)
        stubContainer.removeChild(landscapeStub2)
        landscapeStub2.dispose()
        landscapeStub = null
    }

    /**
     * Undoes attachSpriteTree. It stops any fade, unhooks the root from the sprite only if it is
     * still its child, and leaves an empty container in its place; the tree itself is not disposed
     * here.
     */
    private fun clearSpriteTree() {
        attached2 = false

        onSpriteTreeDetached()

        seasonFadeInTimer?.let {
            it.stop()
            it.onTick.remove(fadeInListener)
        }
        seasonFadeInTimer = null

        val parentContainer = container
        if (parentContainer != null) {
            val parent = sprite as DisplayObjectContainer?
            if (parentContainer.parent == parent && parent != null) {
                parent.removeChild(parentContainer)
            }
        }

        // A fresh empty container, so container is not null and hasContainer stays true after a
        // clear.
        container = DisplayObjectContainer()
    }

    /**
     * Throws unless the part of the path after its first slash is a season id, as in "x/winter"
     * giving "winter"; anything after a further slash stays in that name.
     */
    private fun markSeasonFileUsage(filePath: String) {
        val slashIndex = filePath.indexOf("/")
        if (slashIndex == -1) throw IllegalStateException("slash missing in path")
        val fileName = filePath.substring(slashIndex + 1)
        if (!seasonIds.contains(fileName)) {
            Log.putString("season", fileName)
            Log.putString("filePath", filePath)
            throw IllegalStateException("File name is not a season")
        }
        // Usage marks keep the file for 12 hours in debug builds and 7 days otherwise.
        val retentionPeriod = if (DebugFlags.isDebug) 12 * 3600 * 1000L else 7 * 24 * 3600 * 1000L
        YoModel.appdataRepo.markFileUsage(filePath, retentionPeriod)
    }

    /**
     * Runs only in appdata mode and only once a season has been shown; the mark itself runs later
     * on the Clock thread.
     */
    private fun scheduleFileUsageMark() {
        val seasonId = seasonId ?: return
        if (fileResidence != 2) return
        val filePath = AppdataServer.buildRelativePathForLandscapeResource("${nativeLandscapePath}/${seasonId}")
        Clock.threadController.post {
            markSeasonFileUsageTask(filePath)
        }
    }

    private fun markSeasonFileUsageTask(filePath: String) {
        // The part may have been disposed between posting and running.
        if (disposed) return
        markSeasonFileUsage(filePath)
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private fun createSeasonLoadTask(glRef: GlRenderStage, seasonId: String): RendererTask {
        // 1 reads bundled files and 2 downloads to appdata; any other value throws.
        val task = when (fileResidence) {
            1 -> createBundledSeasonTask(glRef, seasonId)
            2 -> createAppdataSeasonTask(glRef, seasonId)
            else -> {
                throw IllegalStateException("Unexpected fileResidence=$fileResidence")
            }
        }
        // With preload on, the task caches its result, and applyLoadedSeason also feeds the
        // texture to the landscape shots.
        task.useCache = isPreloadEnabled
        // These handlers are taken off again in applyLoadedSeason, or in onDispose for a task that
        // is not running.
        task.onStartSignal.add(startSignalHandler)
        task.onFinishCallback = finishHandler
        return task
    }

    private fun createBundledSeasonTask(glRef: GlRenderStage, seasonId: String): RendererTask {
        var pathBase = buildSeasonPath(seasonId)
        // The folder of the season's file: the loader reads "<pathBase>.png".
        val version = pathBase.substringBeforeLast('/')
        // fall back to the summer resources when the season file is missing
        if (!AuthState.exists("${version}/${seasonId}.png")) {
            // Only the requested season's file is checked; the summer path itself is used without
            // a check.
            pathBase = buildSeasonPath("summer")
        }
        return SpriteTreeDiskLoadTask(glRef, pathBase, 4)
    }

    private fun createAppdataSeasonTask(glRef: GlRenderStage, seasonId: String): RendererTask {
        // The URL, the local folder and the usage path all hang off nativeLandscapePath.
        val urlPrefix = AppdataServer.getLandscapeRootUrl(null) + "/" + nativeLandscapePath
        val filePath = AppdataServer.buildRelativePathForLandscapeResource("${nativeLandscapePath}/${seasonId}")
        val landscapeDirPath = "appdata/landscape/" + nativeLandscapePath
        val task = SpriteTreeDownloadTask(landscape, seasonId, landscapeIndex, urlPrefix, landscapeDirPath)
        task.loadStage = 12
        // The file's use is marked as soon as the download starts, not only on pause.
        task.startEvent.addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                markSeasonFileUsage(filePath)
            }
        })
        // The task joins the landscape's task list only once it has started.
        task.onStartSignal.addOnce { _ ->
            landscape.addTask(task)
        }
        return task
    }

    private fun applyFadeAlpha() {
        // Throws when there is no container; callers run after attachSpriteTree has set one.
        val container = checkNotNull(container)
        container.alpha = fadeAlpha
    }

    /**
     * Registered on the GL context change event in onInit. An attached part reloads at once; a
     * detached one defers the reload to its next attach.
     */
    private val attachAction: (Any?) -> Unit = {
        if (attached)
            startSeasonLoad()
        else
            pendingLoad = true
    }

    /**
     * Full reload: drops the attached tree, puts the stub back if enabled, cancels any load in
     * flight and starts one for the resolved season. Unlike updateSeasonLoad, it reloads even when
     * the season is unchanged.
     */
    private fun startSeasonLoad() {
        val glRef = getGlContext()
        if (container != null) {
            clearSpriteTree()
        }
        if (landscapeStub == null && createLandscapeStub) {
            addLandscapeStub()
        }
        seasonLoadTask?.cancel()
        val seasonId = resolveSeasonId()
        loadingSeasonId = seasonId
        val task = createSeasonLoadTask(glRef, seasonId)
        task.start()
        seasonLoadTask = task
    }

    private fun buildSeasonPath(seasonId: String): String {
        // The part's own asset URL wins over the landscape's. The result is
        // "<base>[/<seasonSubPath>]/<seasonId>" with no extension; for example, base "a", subpath
        // "b" and season "winter" give "a/b/winter".
        var pathBase = assetUrl() ?: landscape.assetsUrl
        val seasonSubPath = seasonSubPath
        if (seasonSubPath != null) {
            pathBase += "/${seasonSubPath}"
        }
        pathBase += "/$seasonId"
        return pathBase
    }

    /**
     * Opens the landscape's season load when a task starts; skipped for a disposed part.
     */
    private val startSignalHandler: (TaskEvent) -> Unit =
        { _: TaskEvent ->
            seasonLoadStarted = true
            if (disposed) {
                Log.error(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
            } else {
                landscape.beginSeasonLoad()
            }
        }

    private val finishHandler = object : RsTask.FinishCallback {
        // Checks that the task has ended, unhooks it and clears the in-flight state before looking
        // at the result, so a failed or cancelled load leaves the current tree in place.
        private fun applyLoadedSeason() {
            val task = checkNotNull(seasonLoadTask)
            if (task.isRunning) throw IllegalStateException("seasonLoadTask is running")
            if (!task.isStarted) throw IllegalStateException("seasonLoadTask was not started")
            val loadedSeasonId = loadingSeasonId ?: throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=" + this)
            // Unhooking first means a finish cannot be applied twice for the same task.
            task.onStartSignal.remove(startSignalHandler)
            task.onFinishCallback = null
            seasonLoadTask = null
            loadingSeasonId = null
            if (task.isSuccess) {
                val taskSpriteTree = checkNotNull(task.drawer)
                // A disposed part keeps no tree, so the new one is freed at once.
                if (disposed) {
                    taskSpriteTree.dispose()
                    return
                }
                // seasonId changes only on success, and it is what updateSeasonLoad compares
                // against.
                seasonId = loadedSeasonId
                // Order matters: the children and the old root come off before the old tree is
                // disposed and the new root is added.
                if (attached) {
                    // The parts on the old tree are detached with it and attached again to the new one.
                    detachChildren()
                    clearSpriteTree()

                }
                spriteTree?.dispose()
                spriteTree = taskSpriteTree
                if (isPreloadEnabled) {
                    landscape.shots.updateFromTexture(taskSpriteTree.getTexture().extra)
                }

                val landscapeInfo = landscape.requireInfo()
                if (spriteTree == null) {
                    throw IllegalStateException("spriteTree is null, loadedSeasonId=${loadedSeasonId}, landscape=${landscapeInfo.id}, task.error=${task.error}, task.isSuccess=${task.isSuccess}, task.isCancelled=${task.isCancelled}")
                }
                // A detached part keeps the new tree and attaches it in onAttach.
                if (attached) {
                    attachSpriteTree()
                    attachPendingChildren()
                }
            }
        }

        override fun onFinish(event: TaskEvent) {
            // A finish without a recorded start is reported as severe but still applied.
            if (!seasonLoadStarted) {
                severe("Season load start is not recorded, path=${path}")
            }
            seasonLoadStarted = false
            applyLoadedSeason()
            // Pairs with the beginSeasonLoad call in the start handler.
            landscape.endSeasonLoad()
        }
    }

    /**
     * Light reload: keeps a load already heading for the resolved season, cancels one for another
     * season, and starts a new load only if the shown season differs. With "summer" shown,
     * "autumn" loading and "winter" resolved, the autumn task is cancelled and a winter load
     * starts.
     */
    private fun updateSeasonLoad() {
        val seasonId = resolveSeasonId()
        val pendingLoadingSeasonId = loadingSeasonId
        if (pendingLoadingSeasonId != null) {
            if (pendingLoadingSeasonId == seasonId) {
                return
            }
            val task = checkNotNull(seasonLoadTask)
            task.cancel()
            seasonLoadTask = null
        }
        if (this.seasonId != seasonId) {
            val glRef = getGlContext()
            // The cancel above cleared seasonLoadTask, so a task here without loadingSeasonId
            // means the two fields are out of step.
            if (seasonLoadTask != null) throw IllegalStateException("seasonLoadTask is not null, seasonId=$seasonId")
            loadingSeasonId = seasonId
            val task: RendererTask = createSeasonLoadTask(glRef, seasonId)
            task.start()
            seasonLoadTask = task
        }
    }

    /**
     * Three cases. A GL change while detached forces a reload; with no tree yet, only the stub
     * shows until a load finishes; otherwise the kept tree is attached and then checked against
     * the current season.
     */
    override fun onAttach() {
        if (pendingLoad) {
            pendingLoad = false
            startSeasonLoad()
            return
        }
        if (spriteTree == null) {
            if (createLandscapeStub) addLandscapeStub()
            return
        }
        if (spriteTree?.getRoot() == null) throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=$seasonId, path=$path")
        attachSpriteTree()
        updateSeasonLoad()
    }

    /**
     * Builds the first load as the preload. Nothing may already be in flight, and the task is not
     * started here but wrapped in a TimeoutTask of 2000 for the caller to run.
     */
    override fun createPreloadTask(): RsTask {
        val glRef = getGlContext()
        val seasonId = resolveSeasonId()
        if (seasonLoadTask != null) throw IllegalStateException("seasonLoadTask is not null, seasonId=$seasonId")
        loadingSeasonId = seasonId
        val mainTask = createSeasonLoadTask(glRef, seasonId)
        seasonLoadTask = mainTask
        val timeoutTask = TimeoutTask(2000, mainTask)
        timeoutTask.name = "SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask"
        return timeoutTask
    }

    /**
     * Removes the stub and the tree root but keeps spriteTree, so a later attach can show it again
     * without loading.
     */
    override fun onDetach() {
        if (landscapeStub != null) {
            removeLandscapeStubNow()
        }
        clearSpriteTree()
    }

    /**
     * The change listener goes first so a late GL change cannot start a load on a disposed part.
     */
    override fun onDispose() {
        getGlContext().changeEvent.remove(attachAction)
        val seasonLoadTask = seasonLoadTask
        if (seasonLoadTask != null) {
            p("seasonLoadTask.isRunning()=${seasonLoadTask.isRunning}")
            // A running task is cancelled; one that is not running only has this part's handlers
            // taken off.
            if (seasonLoadTask.isRunning) {
                seasonLoadTask.cancel()
            } else {
                seasonLoadTask.onStartSignal.remove(startSignalHandler)
                seasonLoadTask.onFinishCallback = null
            }
            this.seasonLoadTask = null
        }
        spriteTree?.dispose()
        spriteTree = null
        seasonFadeInTimer?.let {
            it.stop()
            it.onTick.remove(fadeInListener)
        }
        seasonFadeInTimer = null
        super.onDispose()
    }

    /**
     * Pausing is when appdata-backed season files get their usage marked.
     */
    override fun onPause() {
        scheduleFileUsageMark()
    }

    override fun onInit() {
        getGlContext().changeEvent.add(attachAction)
    }

    override fun hasContainer(): Boolean {
        return container != null
    }

    /**
     * If the renderer's assets are already loaded, the stub goes and the tree shows at full alpha.
     * Otherwise the tree starts transparent and a 16 ms timer raises its alpha.
     */
    fun updateFadeIn() {
        val renderer = checkNotNull(landscape.stage).renderer
        if (renderer.isAssetsLoaded()) {
            if (landscapeStub != null) {
                removeLandscapeStubNow()
            }
            fadeAlpha = 1f
            applyFadeAlpha()
            return
        }
        fadeAlpha = 0f
        applyFadeAlpha()
        if (seasonFadeInTimer != null) Log.error(IllegalStateException("seasonFadeInTimer != null"))
        val timer = Timer(16)
        timer.onTick.add(fadeInListener)
        timer.start()
        seasonFadeInTimer = timer
    }

    private val fadeInListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            onFadeInTick()
        }

        private fun onFadeInTick() {
            val timer = checkNotNull(seasonFadeInTimer)
            val dt = timer.deltaMs
            // Each step adds elapsed time over 600 ms. At 16 ms per tick, alpha gains about 0.027
            // and passes 1 after 38 ticks; it is then clamped, the timer stops and the stub is
            // removed.
            fadeAlpha += dt / 600f
            if (fadeAlpha > 1) {
                fadeAlpha = 1f
                timer.stop()
                timer.onTick.remove(this)
                seasonFadeInTimer = null
                if (landscapeStub != null) {
                    removeLandscapeStubNow()
                }
            }
            applyFadeAlpha()
        }
    }

    protected fun onSpriteTreeAttached() {
    }

    protected fun onSpriteTreeDetached() {
    }

    /**
     * Switches the book to appdata mode for this landscape; call it before the first load so the
     * tasks get the path and index.
     */
    fun setLandscape(landscape: Landscape, index: Int) {
        fileResidence = 2
        nativeLandscapePath = AppdataServer.resolveNativeLandscapePath(landscape.requireInfo().id)
        landscapeIndex = index
    }

    /**
     * A view refresh follows season changes without reloading a tree that is already current.
     */
    override fun refreshView() {
        updateSeasonLoad()
    }

    /**
     * Valid only while attached. Looks the name up in the current tree and returns null for a null
     * name or a missing key.
     */
    override fun findSprite(name: String?): DisplayObject? {
        if (!attached) throw IllegalStateException("SeasonBook is not attached")
        name ?: return null
        return checkNotNull(spriteTree).getDisplayObjectForKeyOrNull(name)

    }
}

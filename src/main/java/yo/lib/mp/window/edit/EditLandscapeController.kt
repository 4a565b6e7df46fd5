/*
 * Drives landscape editing across two threads: the main thread owns page flow, wizard navigation
 * and the disk queue, while changes to the screen's bottom container and next button are posted to
 * the GL thread. editPage opens a single page for a given or selected landscape, and startWizard
 * begins at a photo-picking page and advances through nextWizardPage, recording visited pages so
 * onBackAction can step back. The page setter hooks each page's finish signal into onPageFinish,
 * which either advances or ends the session. finish resets state, reports isComplete and any error
 * to the caller once, and restores the screen; saves and deletes are queued and run one at a time.
 */
package yo.lib.mp.window.edit

import app.preload.AppWindow
import app.preload.WindowController
import app.hud.RsButton
import geometry.Point2
import app.screen2.LandscapeHudView
import image.EncodedImage
import rs.lib.mp.ui.layout.Layout
import layouts.PaddingLayout
import i18n.Localizer
import logging.Log
import photo.PhotoLandscape
import photo.PhotoLandscapeView
import rs.core.RsError
import rs.core.p
import rs.core.severe
import rs.core.event.EventSignal
import rs.core.task.ImmediateTask
import rs.core.task.RsTask
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.PointF
import rs.lib.mp.ui.LayoutContainer
import app.landscape2.Landscape
import time.Clock
import weather.WeatherEngine
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask

/**
 * Controls the landscape editing workflow and its wizard pages.
 */
class EditLandscapeController(
    val win: AppWindow,
) {
    /**
     * While non-null, editPage and startWizard refuse to begin a session; finish cancels it and
     * clears it.
     */
    var waitScreenManualTask: ImmediateTask? = null

    private val glThreadController: ThreadController
        get() = win.glThreadController
    /**
     * Set by dispose; every block posted to the GL thread checks it first and does nothing once it
     * is true, so late posts do not touch a torn-down screen.
     */
    var isDisposing = false

    private var isComplete: Boolean = false

    /**
     * Caller's result handler. finish invokes it once with isComplete and the error, then clears
     * it so it is never called twice.
     */
    private var callback: ((isComplete: Boolean, error: RsError?) -> Unit)? = null

    var imageSource: WindowController.ImageSource? = null

    var isOpen: Boolean = false

    /**
     * Turned on by start and off by finish. The page setter only starts a newly assigned page
     * while this is true, so pages assigned before start wait for start itself.
     */
    var isRunning: Boolean = false
        private set

    var isWizardMode: Boolean = false

    /**
     * Coalesces repeated save requests: requestPendingSaveTask reuses this task until
     * checkNextDiskOperation takes it and runs it.
     */
    private var pendingSaveTask: SaveLandscapeToFolderTask? = null

    /**
     * The one disk task now running. While it is set, checkNextDiskOperation starts nothing else;
     * its finish handler clears it and pulls the next task.
     */
    private var currentDiskTask: RsTask? = null

    /**
     * FIFO of delete tasks waiting to run. checkNextDiskOperation takes them from the front, and
     * only when no save is pending.
     */
    private val deleteTasks = ArrayList<RsTask>()

    /**
     * Taken from the started delete task's name. A save for the same id is reported as severe,
     * although it still runs.
     */
    private var lastDeletedLandscapeId: String? = null

    val screen: LandscapeHudView
        get() {
            return win.glView.screen
        }

    private val landscape: Landscape
        get() {
            return screen.getLandscape()
        }

    /**
     * Built lazily on first use, which happens inside start's GL-thread block, so the button is
     * created on the GL thread.
     */
    private val nextButton: RsButton by lazy {
        RsButton().apply {
            name = "action-button"
            init()
            minWidth = 120F * screen.uiManager.scale
        }
    }

    /**
     * Forward order of the wizard. The first page leads to the sky cutout page; the cutout page
     * leads to the sky edge page if maskPng is set and to the pan page if not; the horizon page
     * leads to the sky edge page; the sky edge page leads to the pan page. Any other page, and
     * every page outside wizard mode, yields null, which makes the next action finish the session.
     */
    private val nextWizardPage: Page?
        get() {
            if (!isWizardMode) return null
            val page = page
            return if (page == firstPage) {
                skyCutoutPage
            } else if (page == skyCutoutPage) {
                if (maskPng != null) skyEdgePage else panPage
            } else if (page == horizonPage) {
                skyEdgePage
            } else if (page == skyEdgePage) {
                panPage
            } else null
        }

    val messageLabel: RsButton by lazy {
        RsButton().apply {
            name = "message-label"
            init()
        }
    }

    val skyCutoutPage: NativeSkyCutoutPage by lazy { NativeSkyCutoutPage() }

    val horizonPage: HorizonPage by lazy { HorizonPage() }

    val skyEdgePage: SkyEdgePage by lazy { SkyEdgePage() }

    val panPage: PanPage by lazy { PanPage() }

    val previewPage: PreviewPage by lazy { PreviewPage() }

    lateinit var firstPage: Page

    var page: Page? = null
        set(value) {
            // Assigning a page is only allowed on the main thread and never while a page is
            // waiting for the window to resume.
            app.thread.Clock.mainThread.checkThread()
            check(pendingPage == null) { "pendingPage is not null, value=$pendingPage" }
            if (field == value) return
            // The old page is detached before the new one is attached, so a late finish event from
            // the replaced page never reaches onPageFinish.
            if (field != null) {
                field!!.onFinish?.remove(::onPageFinish)
            }
            // A running page that is replaced is cancelled, so assigning null in finish also stops
            // the current page.
            if (field != null && field!!.isRunning()) {
                field!!.cancel()
            }
            field = value
            if (field != null) {
                field!!.onFinish?.add(::onPageFinish)
            }
            field?.host = this
            // When a session is already running, the new page starts right away, or after resume
            // if the window is paused.
            if (isRunning && field != null) {
                startPageWhenResumed(field!!)
            }
        }

    /**
     * Page that is open after the current page is finished.
     */
    private var popPage: Page? = null

    /**
     * Id of the landscape being edited
     */
    var landscapeId: String? = null

    var photoJpg: EncodedImage? = null

    val onTitleChange = EventSignal()

    /**
     * Holds the page whose start was deferred because the window was paused; onResume starts it,
     * and dispose drops it.
     */
    private var pendingPage: Page? = null

    /**
     * Id that discardCurrentLandscape may delete. openLandscape sets it from landscapeId;
     * startWizard and the selected-landscape branch of editPage leave it null, so backing out then
     * deletes nothing.
     */
    var openedLandscapeId: String? = null
        private set

    lateinit var hContainer: LayoutContainer

    /**
     * Non-null makes the wizard route from the sky cutout page to the sky edge page rather than
     * straight to the pan page. finish clears it.
     */
    var maskPng: EncodedImage? = null

    /**
     * Saved in start's GL-thread block and put back by finish, which therefore needs start's block
     * to have run first.
     */
    private lateinit var oldBottomContainerLayout: Layout

    val glTitle: String?
        get() {
            val page = page
            return (page as? GlPage)?.title
        }

    fun requireLandscapeId(): String {
        val result = landscapeId
        checkNotNull(result)
        return result
    }

    /**
     * Without a page the title is shown; otherwise the current page decides.
     */
    fun getShowTitle(): Boolean {
        return page?.getShowTitle() ?: true
    }

    fun getShowUpButton(): Boolean {
        return page?.getShowUpButton() ?: true
    }

    /**
     * Returns true when the controller handled the back action. Priority: a pushed page returns to
     * the page it covered; else the wizard history is unwound; else the session finishes.
     */
    fun onBackAction(): Boolean {
        p("AuthorLandscape.Wizard", "onBackAction")
        app.thread.Clock.mainThread.checkThread()
        if (!isOpen) return false
        if (popPage != null) {
            page = popPage
            popPage = null
            return true
        }
        if (wizardPageStack.size > 0) {
            val prevPage = wizardPageStack.removeLast()
            // An ordinary step back, used only when neither the page being left nor the page
            // returned to is the sky cutout page.
            if ((page != skyCutoutPage) && (prevPage != skyCutoutPage)) {
                p("onBackAction(), prevPage=$prevPage")
                page = prevPage
                return true
            }
            // Stepping back across the sky cutout page abandons the landscape built so far. With
            // an external image source the session ends; otherwise the wizard restarts at the
            // first page with an empty history.
            if (imageSource is WindowController.ImageSource.External) {
                this.finish()
            } else {
                wizardPageStack.clear()
                page = firstPage
            }
            // The landscape opened for this session is deleted in both of the cases above.
            discardCurrentLandscape()
            return true
        }
        this.finish()
        return true
    }

    /**
     * Queues the delete instead of running it, so it never overlaps a save in progress, then
     * clears openedLandscapeId so the same landscape is not queued twice.
     */
    private fun discardCurrentLandscape() {
        val repo = YoModel.landscapeManager.diskRepo
        val id = openedLandscapeId
        if (id != null) {
            p("AuthorLandscape.Wizard", "deleting:  landscape $landscapeId")
            val deleteTask = repo.deleteLandscape(id)
            deleteTasks.add(deleteTask)
            checkNextDiskOperation()
            openedLandscapeId = null
            win.updateSelection(true)
        }
    }

    /**
     * A pushed page takes precedence: its Next/Done just closes it and returns to the page it
     * covered. Otherwise the wizard advances, or the session completes when nextWizardPage is
     * null.
     */
    private fun onNextOrFinishAction() {
        app.thread.Clock.mainThread.checkThread()
        p("onNextOrFinishAction(), page=$page")
        p("AuthorLandscape.Wizard", "onNextOrFinishAction: $page")
        if (popPage != null) {
            page = popPage
            popPage = null
            return
        }
        val nextPage = nextWizardPage
        p("nextPage=$nextPage")
        p("AuthorLandscape.Wizard", "next page $nextPage")
        if (nextPage == null) {
            this.done()
        } else {
            this.openWizardNextPage(nextPage)
        }
    }

    /**
     * Only this path sets isComplete, so finish reports success to the caller only after the last
     * page. In wizard mode the new landscape is first bound to the current location.
     */
    private fun done() {
        isComplete = true
        p("AuthorLandscape.Wizard", "done: isWizardMode=$isWizardMode")
        if (isWizardMode) {
            val locationBinding = GeoLandscapeBinding.read(win.modelHolder.locationModel.info()?.id)
            win.writeLandscapeBinding(requireLandscapeId(), locationBinding)
        }
        win.nativeUi.notifyEditFinished()
        this.finish()
    }

    /**
     * Runs on the thread that calls onLandscapeReady, which is the GL thread in openLandscape. It
     * only measures and detects here; manifest changes are posted to the main thread below.
     */
    private fun glAutoHorizonAndPan() {
        val info = landscape.requireInfo()
        val manifest = info.manifest
        val viewManifest = info.defaultView.manifest
        val layoutMode = landscape.layoutMode
        val orientationInfo = manifest.getOrientationInfo(layoutMode)
        var newOrientationInfo: LandscapeManifest.OrientationInfo? = null
        var modified = false
        var newHorizonLevel = -1
        p("viewManifest.horizonLevel=" + viewManifest.horizonLevel)
        // A horizon level of -1 means none is set yet, so it is detected from the photo mask.
        if (viewManifest.horizonLevel == -1) {
            newHorizonLevel = glDetectHorizonLevel()
            p("autoHorizonLevel=$newHorizonLevel")
        }
        // A suggested orientation is computed only when the manifest has none for the current
        // layout mode.
        if (orientationInfo == null) {
            val ppm = landscape.landscapeView.getPixelsPerMeter()
            val viewScale = screen.width / landscape.landscapeView.landscapeWidth
            var pan = viewManifest.horizonLevel
            if (pan == -1) pan = newHorizonLevel
            if (pan != -1) {
                // Screen row of the horizon when the landscape is scaled to the screen width and
                // aligned to the bottom. Example: screen 1000x2000, landscape 1000x3000, so
                // viewScale 1 and the landscape top sits at 2000-3000=-1000; horizon 1200 at 1
                // pixel per meter gives ly=-1000+1200=200.
                val ly = screen.height - landscape.landscapeView.landscapeHeight * viewScale + pan * ppm * viewScale
                // In that example 200/2000 is 0.1, under 0.2, so the horizon is in the top fifth
                // of the screen (or above it) and a new orientation info is created.
                if (ly < 0 || ly / screen.height < 0.2) {
                    val newInfo = LandscapeManifest.OrientationInfo()
                    newInfo.undisclosedSize =
                        PointF(
                            landscape.landscapeView.landscapeWidth.toFloat(),
                            landscape.landscapeView.landscapeHeight.toFloat()
                        )

                    newInfo.pivot = Point2(0f, landscape.landscapeView.landscapeHeight * 0.5f)
                    newOrientationInfo = newInfo
                }
            }
        }
        // Either change marks mainInfo's manifest delta and applies it once, however many parts
        // changed.
        app.thread.Clock.mainThread.post {

            if (newHorizonLevel != -1) {
                viewManifest.modifySealed {
                    viewManifest.horizonLevel = newHorizonLevel
                    p("horizonLevel modified, new value=" + viewManifest.horizonLevel)
                }
                modified = true
            }
            if (newOrientationInfo != null) {
                manifest.modifySealed {
                    manifest.setOrientationInfo(layoutMode, newOrientationInfo!!)
                }
                modified = true
            }
            p("wasModified=$modified")
            if (modified) {
                p("updating horizon")
                val mainInfo: LandscapeInfo = info.mainInfo
                mainInfo.requestDelta().manifest = true
                mainInfo.apply()
            }
        }
    }


    /**
     * Scans every tenth column of the mask upwards from near the bottom and returns the row
     * of the last 0xFF mask byte found, or -1.
     */
    private fun glDetectHorizonLevel(): Int {
        val landscapeView = landscape.landscapeView
        if (landscapeView !is PhotoLandscapeView) return -1
        val mask = landscapeView.mask ?: return -1
        val maskMatte = mask.pixels ?: return -1
        val width = mask.width
        val height = mask.height
        p("glDetectHorizonLevel(), mask=${landscapeView.mask}, view=$landscapeView, width=$width, height=$height")
        // Columns are visited at x=0, width/10, 2*width/10 and so on; each column is scanned from
        // row height-6 upward and stops at its first 0xFF byte.
        val xDelta = width / 10
        var x = 0
        var lastY = 0
        var result = -1
        var count = 0
        while (x < width) {
            // Each column only searches rows below the row found in the previous column, so the
            // found row can only move down and result ends as the lowest hit across all columns.
            // Example: hits at rows 300 in column 0 and 350 in column 10, then none further down,
            // give 350.
            for (y in height - 6 downTo lastY + 1) {
                count++
                val index = y * width + x
                if (index < 0) throw IllegalStateException("index < 0 unexpectedly, index=$index")
                if (maskMatte[index] == (-1).toByte()) {
                    p("result, y=$y")
                    lastY = y
                    result = y
                    break
                } else {
                    if (result != 0 && result == y) {
                        p("break because of y match, y=$y")
                        break
                    }
                }
            }
            x += xDelta
            p("x=$x")
        }
        p("iterations count=$count")
        // About ten columns of at most height rows each should stay under 12*height steps. The
        // check runs after the scan, so it reports an overrun with the mask size logged but does
        // not bound it.
        val iterationCount = height * 12
        if (count > iterationCount) {
            Log.putInt("width", width)
            Log.putInt("height", height)
            throw IllegalStateException("Too many iterations > $iterationCount")
        }
        return result
    }

    /**
     * Adding one day in milliseconds to the start of the current day gives the start of the next
     * day. The sun zenith found from that moment is shifted to local time and set as the displayed
     * instant.
     */
    private fun goNextDayZenith() {
        val session = win.modelHolder
        val weather = checkNotNull(session.locationModel.info())
        val time = weather.offset()
        val d = Clock.dayStartGmt(time)
        val noon = 86400000L + d
        val sunZenithLt = WeatherEngine.findSunZenith(
            weather.getEarthPosition(),
            noon,
            time
        )

        val localMs = Clock.shiftByHours(sunZenithLt, time)
        win.momentController.instantLocalTimeMs = localMs
    }

    /**
     * Relays screen relayout to a GL page on the GL thread, only while that page still runs its GL
     * part.
     */
    internal fun onAfterScreenLayout(e: Any?) {
        val page = page
        if (page is GlPage) {
            glThreadController.post {
                if (isDisposing) return@post
                if (page.isGlRunning) {
                    page.onAfterScreenLayout()
                }
            }
        }
    }

    /**
     * The click is deferred to the main thread, where page and wizard state may be changed.
     */
    internal fun onNextButtonAction(e: RsButton) {
        app.thread.Clock.mainThread.post {
            if (isDisposing) return@post
            onNextOrFinishAction()
        }
    }

    fun openLandscape(
        callback: ((RsError?) -> Unit)
    ) {
        // The also block inside this log call is what copies landscapeId into openedLandscapeId,
        // so removing the log would also remove that assignment.
        p("AuthorLandscape.Wizard", "openLandscape: " + landscapeId.also { openedLandscapeId = it })
        win.updateSelection(true)
        // The open task is examined on the GL thread. If it is still running, readiness waits for
        // its finish; a finished task passes on its error; with no task the landscape is treated
        // as ready.
        win.glThreadController.post {
            val openTask = win.openLandscapeTask
            if (openTask != null) {
                p("openTask.isRunning=" + openTask.isRunning + ", isFinished=" + openTask.isFinished)
                if (openTask.isRunning) {
                    openTask.onFinishSignal.addOnce {
                        // A session closed or an open cancelled in the meantime is ignored
                        // silently, and the callback is never called.
                        if (!isOpen) return@addOnce
                        if (openTask.isCancelled) return@addOnce
                        if (openTask.error != null) {
                            onLandscapeReady(callback, openTask.error)
                            return@addOnce
                        }
                        val landscape = screen.getLandscape()
                        if (landscape !is PhotoLandscape) {
                            onLandscapeReady(callback, RsError("error", "Unexpected landscape type: $landscape"))
                            return@addOnce
                        }
                        val defaultView = landscape.landscapeView
                        if (defaultView == null) {
                            val info = landscape.info
                            throw IllegalStateException("landscape.viewsController.defaultView is null, landscape.isDisposed=" + landscape.isDisposed + ", landscape.hasManifest=" + (if (info != null) info.hasManifest else null))
                        }
                        if (defaultView !is PhotoLandscapeView) {
                            onLandscapeReady(callback, RsError("error", "Unexpected landscape view type: $defaultView"))
                            return@addOnce
                        }
                        // A photo still loading delays readiness until it finishes, and the
                        // callback then receives the load error, if any.
                        val photoLoadTask = defaultView.photoLoadTask
                        if (photoLoadTask == null) {
                            onLandscapeReady(callback, null)
                            return@addOnce
                        }
                        if (!photoLoadTask.isRunning) throw IllegalStateException("photoLoadTask is not running, but not null")
                        photoLoadTask.onFinishSignal.addOnce {
                            if (!isOpen) return@addOnce
                            onLandscapeReady(callback, photoLoadTask.error)
                        }
                    }
                } else {
                    onLandscapeReady(callback, openTask.error)
                }
            } else {
                onLandscapeReady(callback, null)
            }
        }
    }

    /**
     * Every path posts the callback to the main thread. On success, the horizon and pan are filled
     * in and, when the sun elevation is below 6, time moves to the next day's zenith.
     */
    private fun onLandscapeReady(
        callback: (RsError?) -> Unit,
        error: RsError?
    ) {
        p("openLandscape.onLandscapeReady(), error=$error")
        if (error != null) {
            val e = IllegalStateException("EditLandscapeController is not able to open the landscape ${error.details}")
            Log.error(e)
            app.thread.Clock.mainThread.post {
                callback(error)
            }
            return
        }

        glAutoHorizonAndPan()
        if (win.modelHolder.mainMomentModel.astro.sunElevation < 6) {
            goNextDayZenith()
        }

        app.thread.Clock.mainThread.post {
            callback(null)
        }
    }

    /**
     * Opens a page on top of the current one outside the wizard history; the next Next, Done or
     * back action returns to the covered page.
     */
    fun pushPage(page: Page) {
        popPage = this.page
        this.page = page
    }

    /**
     * Wizard history for onBackAction. openWizardNextPage appends the page being left; start
     * clears it.
     */
    private val wizardPageStack = mutableListOf<Page>()

    private fun openWizardNextPage(nextPage: Page) {
        page?.let { wizardPageStack.add(it) }
        page = nextPage
    }

    /**
     * Called by the current page when it finishes. An error ends the session with that error;
     * otherwise it behaves like pressing Next.
     */
    internal fun onPageFinish(error: RsError?) {
        if (error != null) {
            finish(error)
        } else onNextOrFinishAction()
    }

    internal fun onResume(value: Any?) {
        p("EditLandscapeController.onResume()")
        // One-shot listener: it removes itself before starting the deferred page.
        win.resumeEvent.remove(::onResume)
        check(!win.isPaused)
        val pendingPage = pendingPage
        checkNotNull(pendingPage)
        this.pendingPage = null
        startPage(pendingPage)
    }

    /**
     * Every page start also refreshes the title and the next button, which depend on the page.
     */
    private fun startPage(page: Page) {
        page.start()
        onTitleChange.dispatch()
        updateNextButton()
    }

    private fun startPageWhenResumed(
        page: Page
    ) {
        if (win.isPaused) {
            p("EditLandscapeController, started waiting for resume...")
            pendingPage = page
            win.resumeEvent.add(::onResume)
        } else {
            startPage(page)
        }
    }

    /**
     * Precondition: page is set and not running. The page is started directly here, because the
     * page setter does not start pages while isRunning is false.
     */
    private fun start() {
        if (isRunning) throw Error("Already running")
        isRunning = true
        glThreadController.post {
            if (isDisposing) return@post
            val density = screen.uiManager.scale
            screen.onAfterLayout.add(::onAfterScreenLayout)
            nextButton.onClick.add(::onNextButtonAction)
            val screenBottomContainer = screen.bottomContainer
            oldBottomContainerLayout = screenBottomContainer.getLayout()
            val layout = PaddingLayout().apply {
                horizontalPadding = density * 8
                verticalPadding = density * 8
                // Bottom container UI is installed on the GL thread; finish removes it and
                // restores the layout saved here.
                align = 7
            }
            screenBottomContainer.setLayout(layout)
            screenBottomContainer.addChild(messageLabel)
            messageLabel.maxWidth = 400f * density
            messageLabel.isVisible = false
            hContainer = LayoutContainer()
            hContainer.gap = 4f
            hContainer.addChildInSlot(nextButton, 2)
            screenBottomContainer.addChild(hContainer)
            screen.invalidate()
        }
        updateNextButton()

        wizardPageStack.clear()
        val page = checkNotNull(page)
        check(!page.isRunning()) {
            "page is already running page=$page"
        }
        page.start()
    }

    private fun updateNextButton() {
        app.thread.Clock.mainThread.checkThread()
        // Label: Next while the wizard has a following page, Finish otherwise, and Done when a
        // pushed page is open. The text is chosen on the main thread and applied on the GL thread.
        var text = Localizer.translate(if (isWizardMode && nextWizardPage != null) "Next" else "Finish")
        if (popPage != null) {
            text = Localizer.translate("Done")
        }
        glThreadController.post {
            if (isDisposing) return@post

            val page = page
            // The && binds before ||, so the button shows for any open pushed page even when the
            // current page does not need it.
            nextButton.isVisible = page != null && page.isNextButtonRequired() || popPage != null
            nextButton.getOrCreateLabel().text = text
            nextButton.validate()
        }
    }

    /**
     * Runs at most one disk task at a time; a pending save goes before queued deletes, and each
     * task's finish handler calls this again to start the next one.
     */
    fun checkNextDiskOperation() {
        app.thread.Clock.mainThread.checkThread()
        if (currentDiskTask != null) return
        val saveTask = pendingSaveTask
        if (saveTask != null) {
            if (saveTask.landscapeId == lastDeletedLandscapeId) {
                severe("save after delete")
            }
            pendingSaveTask = null
            currentDiskTask = saveTask
            saveTask.onFinishSignal.addOnce {
                p("Disk", "Author landscape save finished. landscapeId=$landscapeId")
                currentDiskTask = null
                checkNextDiskOperation()
            }
            p("Disk", "Before saveTask.start(), landscapeId=$landscapeId")
            saveTask.start()
        } else if (deleteTasks.isNotEmpty()) {
            val deleteTask = deleteTasks.removeAt(0)
            lastDeletedLandscapeId = deleteTask.name
            currentDiskTask = deleteTask
            deleteTask.onFinishSignal.addOnce {
                p("Disk", "deleteTask finished, task.name=${deleteTask.name}")
                currentDiskTask = null
                checkNextDiskOperation()
            }
            p("Disk", "before deleteTask.start(), task.name=${deleteTask.name}")
            deleteTask.start()
        }
    }

    /**
     * Must be called on the main thread with landscapeId set. Any pending save is returned as is,
     * so several requests before it starts produce a single save.
     */
    fun requestPendingSaveTask(): SaveLandscapeToFolderTask {
        app.thread.Clock.mainThread.checkThread()
        var saveTask = pendingSaveTask
        if (saveTask == null) {
            if (requireLandscapeId() == lastDeletedLandscapeId) {
                severe("save after delete, lastDeletedLandscapeId=$lastDeletedLandscapeId")
            }
            saveTask = SaveLandscapeToFolderTask(YoModel.landscapeManager.diskRepo, requireLandscapeId())
            pendingSaveTask = saveTask
        }
        return saveTask
    }

    fun requestSave() {
        requestPendingSaveTask()
        checkNextDiskOperation()
    }

    /**
     * Marking disposal first makes all GL-thread posts skip their work, including the screen
     * teardown queued by finish.
     */
    fun dispose() {
        p("EditLandscapeController.dispose()")
        isDisposing = true
        if (pendingPage != null) {
            pendingPage = null
            p("dispose(), onResume listener removed")
            win.resumeEvent.remove(::onResume)
        }
        app.thread.Clock.mainThread.checkThread()
        this.finish()
    }

    /**
     * Opens the page for the landscape with the given landscapeId, or for the selected landscape
     * when landscapeId is null.
     */
    fun editPage(page: Page, landscapeId: String? = null, callback: (isComplete: Boolean, error: RsError?) -> Unit) {
        // Sets up a single-page session without wizard history. With an id, the page and start
        // wait for openLandscape; on failure the editor closes and the caller gets isComplete
        // false with the error.
        app.thread.Clock.mainThread.checkThread()
        if (waitScreenManualTask != null) throw IllegalStateException("Check failed.")
        this.callback = callback
        isOpen = true
        win.glThreadController.post { win.viewMode = AppWindow.ViewMode.EDIT_LANDSCAPE }
        isWizardMode = false
        isComplete = false
        if (landscapeId != null) {
            this.landscapeId = landscapeId
            // If opening the landscape failed, the editor closes and the error goes to the caller.
            openLandscape { error ->
                if (error != null) {
                    isOpen = false
                    this.callback = null
                    win.glThreadController.post { win.viewMode = AppWindow.ViewMode.REGULAR }
                    callback(false, error)
                    return@openLandscape
                }
                this.page = page
                this.start()
            }
        } else {
            // The selected landscape is edited, and openedLandscapeId gets the null parameter, so
            // backing out here does not delete it.
            this.landscapeId = YoModel.landscapeManager.selectedLandscapeId
            this.openedLandscapeId = landscapeId
            this.page = page
            this.start()
        }
    }

    /**
     * Main thread only, and only while running. Assigning null to page cancels the current page;
     * the caller hears isComplete and the error before any wait-screen task is cancelled.
     */
    fun  finish(
        error: RsError? = null
    ) {
        app.thread.Clock.mainThread.checkThread()
        if (!isRunning) throw Error("Already running")
        this.isOpen = false
        this.isRunning = false
        this.isWizardMode = false
        this.page = null
        maskPng = null
        this.callback?.let {
            it(isComplete, error)
            callback = null
        }
        waitScreenManualTask?.let {
            it.cancel()
            waitScreenManualTask = null
        }
        // Screen teardown on the GL thread: removes the listeners, the controls and the layout
        // installed by start, returns time to live, switches to regular view and resets the main
        // screen.
        glThreadController.post {
            if (isDisposing) return@post
            val screenBottomContainer = screen.bottomContainer
            screen.onAfterLayout.remove(::onAfterScreenLayout)
            nextButton.onClick.remove(::onNextButtonAction)
            screenBottomContainer.removeChild(hContainer)
            screenBottomContainer.removeChild(messageLabel)
            screenBottomContainer.setLayout(oldBottomContainerLayout)

            val live = win.momentController
            live.goLive()
            win.viewMode = AppWindow.ViewMode.REGULAR

            val delegate = win.glView.mainScreen()
            delegate.reset()
        }
    }

    /**
     * Begins a wizard session at a photo-picking page for the given image source, with no
     * landscape id yet; the callback is optional.
     */
    fun startWizard(imageSource: WindowController.ImageSource, callback: ((isComplete: Boolean, error: RsError?) -> Unit)? = null) {
        app.thread.Clock.mainThread.checkThread()
        if (waitScreenManualTask != null) throw IllegalStateException("Check failed.")
        this.callback = callback
        isOpen = true
        win.glThreadController.post { win.viewMode = AppWindow.ViewMode.EDIT_LANDSCAPE }
        this.imageSource = imageSource
        this.isWizardMode = true
        this.isComplete = false
        this.firstPage = NativePickPhotoPage(imageSource)
        this.page = firstPage
        this.landscapeId = null
        openedLandscapeId = null
        start()
    }
}

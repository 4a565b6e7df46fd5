/*
 * Downloads a landscape's sprite-tree zip and loads the unpacked tree on the renderer thread,
 * publishing it as this task's drawer. The outer task adds a ThreadSwitchTask that builds a
 * LoadTask on the main thread. That LoadTask waits for any cache purge, downloads the .png and
 * .bin files, and on success switches to the renderer's thread controller for a
 * SpriteTreeDiskLoadTask. Cancellation passes both ways between the outer and main-thread tasks,
 * and a retry replaces the main-thread task with a new one. Beta builds record running tasks by
 * zip url to report parallel duplicates.
 */
package app.landscape2

import logging.Log
import app.thread.Clock
import debug.DebugFlags
import rs.core.RsError
import rs.core.event.BooleanSignal
import rs.core.file.AppDirs
import rs.core.file.CachePurger
import rs.core.file.LocalFile
import rs.core.formatStackTrace
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.pixi.RendererTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask

/**
 * Must be constructed on the renderer's thread, which init checks; users may retry after an error.
 */
class SpriteTreeDownloadTask constructor(
    val landscape: Landscape,
    val fileName: String,
    private val fileIndex: Int,
    dirUrl: String,
    dirPath: String
) : RendererTask(landscape.getRenderer()) {
    /**
     * Dispatched with null each time a LoadTask starts, including LoadTasks built on retry.
     */
    var startEvent = BooleanSignal()

    /**
     * Computed on first use, so version must be set before the task initializes or is printed;
     * e.g. fileName "sky", index 2, dirUrl "d" and version 5 give "d/sky_2.zip?5".
     */
    private val zipUrl: String by lazy { buildZipUrl(fileName, fileIndex, dirUrl, this) }

    /**
     * Read when the disk load is built, so a change affects only disk loads built afterwards.
     */
    var loadStage = 2

    /**
     * The relative dirPath under the primary app dir; fallbackDir is the same path under the
     * secondary dir, when that dir exists.
     */
    private val dir: LocalFile

    private var fallbackDir: LocalFile? = null
    /**
     * Captured in beta builds only, and logged when another task for the same url is found.
     */
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null

    /**
     * Appended to the zip url as a query when not 0.
     */
    var version = 0
    /**
     * The current main-thread wrapper around LoadTask, kept so it can be cancelled with this task
     * and so retry can refuse while it runs.
     */
    private var mainThreadTask: ThreadSwitchTask? = null

    /**
     * Removes the beta registry entry, cancels a main-thread task that is still running when this
     * task was cancelled, and drops the reference.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.isBeta) {
            pendingTasks.remove(zipUrl)
        }
        if (this.isCancelled) {
            val task = mainThreadTask
            if (task != null && task.isRunning) {
                log("Before mainThreadTask.cancel()")
                task.cancel()
            }
        }
        mainThreadTask = null
    }

    /**
     * In beta builds, a registered task for the same url whose renderer has an equal hash is
     * reported with its state and creation stack, and this task then takes its place in the
     * registry.
     */
    override fun doInit() {
        name = "SpriteTreeDownloadTask(), $zipUrl"
        val stage = requireNotNull(renderer.stage)
        if (DebugFlags.isBeta) {
            creationStack = RuntimeException()
            stageName = stage.name
            val pending = pendingTasks[zipUrl]
            if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
                Log.putString("stageName", stageName)
                Log.putString("zipUrl", zipUrl)
                Log.putBoolean("pending.finished", pending.isFinished)
                Log.putBoolean("pending.cancelled()", pending.isCancelled)
                Log.putString("pending.error", "" + pending.error)
                Log.putInt("renderer.hash", renderer.hashCode())
                Log.putInt("pending.renderer.hash", pending.renderer.hashCode())
                val creationStack = pending.creationStack
                if (creationStack != null) {
                    Log.putString("pending.stack", creationStack.formatStackTrace())
                }
                Log.error(
                    IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel")
                )
            }
            pendingTasks[zipUrl] = this
        }

        val mainThreadTask = ThreadSwitchTask(Clock.mainThread, LoadTaskFactory())
        (mainThreadTask).name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl"
        // If the main-thread task ends cancelled while this task is not, this task cancels too, so
        // cancelling either side ends both.
        mainThreadTask.onFinishCallback = object : RsTask.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!isCancelled && mainThreadTask.isCancelled) {
                    cancel()
                }
            }
        }
        add(mainThreadTask)
        this.mainThreadTask = mainThreadTask
    }

    /**
     * Clears the error and adds a new main-thread task whose factory carries the manual flag down
     * to the zip download; throws if the previous main-thread task is still running.
     */
    override fun doRetry(manual: Boolean) {
        error = null
        var task = mainThreadTask
        if (task != null && task.isRunning) {
            throw IllegalStateException("mainThreadTask is running.")
        }
        var factory = LoadTaskFactory()
        factory.setManual(manual)
        task = ThreadSwitchTask(Clock.mainThread, factory)
        task.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl"
        add(task)
        mainThreadTask = task
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + zipUrl
    }

    inner class LoadTask constructor(private val manual: Boolean) : CompositeTask() {

        /**
         * Waits for a pending cache purge, downloads the zip, then loads the sprite tree from disk.
         */
        private var spriteLoadTask: ThreadSwitchTask? = null
        /**
         * Either the purge wait task is added and the download starts from its finish callback, or
         * the download starts at once.
         */
        override fun doInit() {
            name = "LoadTask(), fileName=${this@SpriteTreeDownloadTask.fileName}"
            val waitPurgeTask = createWaitPurgeTask()
            if (waitPurgeTask != null) {
                add(waitPurgeTask)
            } else {
                startZipDownload()
            }
        }

        private fun startZipDownload() {
            CachePurger.registerTask(this)
            val zipPath = this@SpriteTreeDownloadTask.fileName
            val task = LandscapeZipDownloadTask(this@SpriteTreeDownloadTask.landscape, zipPath, fileIndex)
            // Only the .png and .bin entries named after fileName are requested from the zip.
            task.setFileNames(listOf(
                this@SpriteTreeDownloadTask.fileName + ".png",
                this@SpriteTreeDownloadTask.fileName + ".bin"
            ))
            task.manual = this.manual
            task.onFinishCallback = finishListener
            add(task)
        }

        /**
         * A failed download starts nothing further. A disposed renderer ends LoadTask with an
         * error instead of starting a disk load.
         */
        private val finishListener = object : RsTask.FinishCallback {

            override fun onFinish(event: TaskEvent) {
                val task = event.task as LandscapeZipDownloadTask
                if (!task.isSuccess) {
                    return
                }
                if (this@SpriteTreeDownloadTask.renderer.isDisposed()) {
                    this@LoadTask.errorFinish(RsError("error", "Error"))
                    return
                }

                // The disk load is built on the renderer's thread controller, reads loadStage and
                // useCache at build time, and is kept so doFinish can take its drawer.
                val loadTask = ThreadSwitchTask(
                        this@SpriteTreeDownloadTask.renderer.threadController,
                        object : TaskBuilder {
                            override fun build(): RsTask {
                                val loadTask: RendererTask = SpriteTreeDiskLoadTask(
                                        this@SpriteTreeDownloadTask.renderer,
                                        task.getFileLocation().getPath(),
                                        loadStage
                                )
                                loadTask.useCache = this@SpriteTreeDownloadTask.useCache
                                return loadTask
                            }
                        })

                add(loadTask)
                spriteLoadTask = loadTask
            }
        }

        private fun startAfterPurge() {
            startZipDownload()
        }

        private fun onWaitPurgeStart(event: TaskEvent) {
            log("waitPurgeTask.onStart()")
        }

        private fun createWaitPurgeTask(): RsTask? {
            val task = CachePurger.createWaitTask() ?: return null
            task.onStartSignal.add { e: Any? -> onWaitPurgeStart(e as TaskEvent) }
            task.onFinishCallback = object : RsTask.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    log("waitPurgeTask.onFinish()")
                    startAfterPurge()
                }
            }
            return task
        }

        /**
         * On success the drawer moves from the disk load task to the outer task; a null drawer
         * despite success is logged as an error but does not fail the task.
         */
        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isSuccess) {
                val task = requireNotNull(spriteLoadTask)
                val diskLoadTask = task.targetTask as SpriteTreeDiskLoadTask
                this@SpriteTreeDownloadTask.drawer = (diskLoadTask.drawer)
                if (this@SpriteTreeDownloadTask.drawer == null) {
                    Log.putString("diskLoadTask.error", diskLoadTask.error?.toString())
                    Log.putBoolean("diskLoadTask.isSuccess", diskLoadTask.isSuccess)
                    Log.putBoolean("diskLoadTask.isStarted", diskLoadTask.isStarted)
                    Log.error(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            spriteLoadTask = null
        }

        override fun doStart() {
            super.doStart()
            this@SpriteTreeDownloadTask.startEvent.dispatch(null)
        }
    }

    /**
     * Builds a new LoadTask on each call with the manual flag set beforehand; the flag is false
     * for the first attempt.
     */
    private inner class LoadTaskFactory : TaskBuilder {
        private var manual = false
        fun setManual(manual: Boolean) {
            this.manual = manual
        }

        override fun build(): RsTask {
            return LoadTask(this.manual)
        }
    }

    companion object {
        // Beta builds track running downloads by zip url to detect duplicates
        private var pendingTasks = HashMap<String, SpriteTreeDownloadTask>()

        private fun buildZipUrl(fileName: String, fileIndex: Int, dirUrl: String, task: SpriteTreeDownloadTask): String {
            val zipFileName = "${fileName}_${fileIndex}.zip"
            var url = dirUrl + "/" + zipFileName
            val version = task.version.takeIf { it != 0} ?: return url
            url += "?$version"
            return url
        }
    }

    /**
     * Requires the renderer's thread, and in beta builds a renderer stage whose name is kept for
     * duplicate reports.
     */
    init {
        renderer.threadController.checkThread()
        dir = LocalFile(AppDirs.primaryDir(), dirPath)
        fallbackDir = AppDirs.secondaryDir()?.let {
            LocalFile(it, dirPath)
        }
        if (DebugFlags.isBeta) {
            creationStack = RuntimeException()
            stageName = requireNotNull(renderer.stage).name
        }
        userCanRetryAfterError = true
    }
}

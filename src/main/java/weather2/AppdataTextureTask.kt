/*
 * Loads a texture from an appdata file on the server: it downloads the file, then decodes the
 * saved bitmap into the texture. startLoadTask builds a CompositeTask whose first child switches
 * to the Clock thread controller and runs an optional timeout, then the download. Only when that
 * child succeeds is a bitmap task appended to the same composite. bitmapPath is shared state: the
 * download's finish callback writes it and addBitmapTask reads it. Cancel drops loadTask and retry
 * builds a new one.
 */
package weather2

import app.thread.Clock
import rs.core.file.FileSystem
import rs.core.file.LatLngBounds
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.pixi.BitmapTextureLoadTask
import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.ImageFactory
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureTask(
    private val renderer: GlRenderStage,
    private val serverPath: String,
    private val version: Long,
) : TextureTask() {

    private lateinit var bitmapPath: String
    /**
     * Copied into each new download task as it is built, so a later setVersion call only affects
     * later downloads, such as a retry.
     */
    private var fileVersion = 0
    private var loadTask: CompositeTask? = null

    init {
        isUserCanRetryAfterError = true
    }

    override fun doInit() {
        startLoadTask()
    }

    override fun doCancel() {
        val load = loadTask ?: return
        if (load.isRunning) load.cancel()
        loadTask = null
    }

    override fun doRetry(isFullRetry: Boolean) {
        startLoadTask()
    }

    private fun startLoadTask() {
        // loadTask is assigned first so that doCancel can reach it and addBitmapTask can append to
        // it; the finish callback clears it again.
        val load = CompositeTask().also { loadTask = it }
        load.name = "AppdataTextureDownloadTask.loadTask"
        load.onFinishCallback =
            RsTask.FinishCallback {
                loadTask = null
                val error = load.error
                p("loadTask.error=${load.error}, serverPath=$serverPath, isCancelled=${load.isCancelled}")
                // A cancelled load ends without an error finish; only a real error fails this
                // task.
                if (!load.isCancelled && error != null) {
                    errorFinish(error)
                }
            }

        val mainTask = ThreadSwitchTask(Clock.getThreadController()) {
            CompositeTask().also {
                it.name = "AppdataTextureDownloadTask.c"
                val timeout = FileSystem.createTimeoutTask()
                // createTimeoutTask may return null, and then the download runs alone.
                if (timeout != null) {
                    it.add(timeout, false, "successive")
                }
                it.add(downloadTask, false, "successive")
            }
        }
        mainTask.onFinishCallback =
            object : RsTask.FinishCallback {
                override fun onFinish(e: TaskEvent) {
                    p("mainTask.onFinishCallback(), mainTask.isSuccess=${mainTask.isSuccess}, mainTask.isCancelled=${mainTask.isCancelled}")
                    // A failed or cancelled main step adds no bitmap task, so no bitmapPath is
                    // ever read.
                    if (!mainTask.isSuccess) return
                    addBitmapTask()
                }
            }
        load.add(mainTask)

        add(load)
        load.start()
    }

    /**
     * As a getter, each read builds a fresh download task that carries the current fileVersion.
     */
    private val downloadTask: LatLngBounds
        get() = AppdataFileDownloadTask(this.serverPath, this.version).also { task ->
            task.fileVersion = fileVersion
            task.onFinishCallback =
                RsTask.FinishCallback {
                    // bitmapPath is left unset unless the download finished cleanly.
                    if (task.isCancelled || task.error != null) return@FinishCallback

                    val loadedPath = task.resultFile ?: throw IllegalStateException("Required value was null.")
                    this.bitmapPath = loadedPath.getPath()
                }
        }

    private fun addBitmapTask() {
        val bitmapTask = ImageFactory.createImageFromPath(this.renderer, this.bitmapPath, texture)
        bitmapTask.setLayer(layer)
        bitmapTask.onFinishCallbackFun = { event -> onBitmapLoaded(event) }
        // The bitmap task joins the running composite rather than starting on its own.
        val load = loadTask ?: throw IllegalStateException("Required value was null.")
        load.add(bitmapTask)
    }

    private fun onBitmapLoaded(e: TaskEvent) {
        val task = e.task as BitmapTextureLoadTask
        p("task.isSuccess=${task.isSuccess}, task.error=${task.error}")
        if (!task.isSuccess) return
        val texture = task.requireTexture()
        // The copy keeps the server path, version and layer, so the texture can rebuild an equal
        // task to reload itself.
        texture.loadTask = TextureCopy(texture, this.renderer, this.serverPath, this.version, this.layer)
        this.texture = texture
    }

    /** The version of the file on the server. */
    fun setVersion(value: Int) {
        fileVersion = value
    }

    // Recreates the task for the given texture so that it can be loaded again.
    class TextureCopy(
        private val texture: MpTexture,
        private var renderer: GlRenderStage,
        private val serverPath: String,
        private val version: Long,
        private val layer: Int,
    ) : TextureTask.Copy() {

        override fun createTask(): TextureTask {
            val task = AppdataTextureTask(this.renderer, this.serverPath, this.version)
            task.texture = this.texture
            task.setLayer(layer)
            return task
        }
    }
}

package photo

import app.landscape2.LandscapeCacheDeleteTask
import app.landscape2.LandscapeDownloadTask
import app.download.HttpFileDownloadTask
import app.thread.Clock
import graphics.RsBitmap
import rs.core.RsError
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.ScopedTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File

/**
 * The photo landscape the program makes for a landscape id that is a url or a folder
 * (LandscapeContext.photoLandscapeFactory). Its files are landscape.ywlj (the manifest), photo.jpg
 * and, once the sky is cut out, mask.png. A landscape of the landscape server is kept in its cache
 * folder: it is downloaded when the folder has no manifest or the server has a newer version
 * (LandscapeDownloadTask checks it on every open); the user's own landscapes are read from their
 * folder.
 */
class FolderPhotoLandscape(private val url: String) : PhotoLandscape() {
    private lateinit var view: PhotoLandscapeView

    private val isRemote = LandscapeInfo.isRemote(url)

    /** The folder the landscape's files are read from. */
    val folder: File = if (isRemote) File(LandscapeServer.resolveCachePath(LandscapeServer.getShortId(url)))
        else File(url.removePrefix("file://"))

    override fun doInit() {
        view = PhotoLandscapeView(this, requireInfo().defaultView)
        setLandscapeView(view)
    }

    override fun addPreloadWork(parent: CompositeTask) {
        val info = requireInfo()
        if (isRemote) {
            val main = LandscapeInfoCollection.getOrCreate(url)
            val cached = main.hasManifest && File(folder, MANIFEST).exists()
            if (cached) parent.add(LandscapeDownloadTask(url), true, "successive")
            parent.add(step { if (cached && !main.redownloadPending) it.done() else download(main, it) }, false, "successive")
        }
        parent.add(step { task ->
            val sync = info.syncToMainInfo()
            sync.onFinishSignal.add {
                val main = info.mainInfo
                // A new landscape of the user's has no manifest on disk yet: it keeps the one it was opened with.
                if (!main.hasManifest) main.manifest = info.manifest
                view.setLandscapeWidth((info.defaultView.manifest.width * view.getPixelsPerMeter()).toInt())
                view.setLandscapeHeight((info.defaultView.manifest.height * view.getPixelsPerMeter()).toInt())
                task.done()
            }
        }, false, "successive")
        val photoLoad = PhotoLoadTask()
        view.photoLoadTask = photoLoad
        photoLoad.onFinishSignal.add { view.photoLoadTask = null }
        parent.add(photoLoad, false, "successive")
    }

    private fun step(body: (RsTask) -> Unit): RsTask = object : RsTask() {
        override fun doStart() = body(this)
    }

    /** Downloads the server's files into the cache folder (a stale copy is deleted first), then reads the manifest into [main]. */
    private fun download(main: LandscapeInfo, task: RsTask) {
        val files = CompositeTask()
        files.name = "FolderPhotoLandscape download, url=$url"
        if (folder.exists()) files.add(LandscapeCacheDeleteTask(url), false, "successive")
        for (file in listOf(MANIFEST, PHOTO, MASK)) {
            files.add(HttpFileDownloadTask(LandscapeServer.resolvePhotoFileUrl(folder.name, file), folder.path), file == MASK, "successive")
        }
        files.onFinishSignal.add {
            files.error?.let { return@add task.errorFinish(it) }
            main.localPath = folder.path
            main.redownloadPending = false
            val load = LandscapeManifestDiskLoadTask("file://" + folder.path)
            load.onFinishCallback = {
                load.result?.let { main.manifest = it }
                main.invalidateAll()
                main.apply()
                load.error?.let { task.errorFinish(it) } ?: task.done()
            }
            load.start()
        }
        files.start()
    }

    /** Reads the photo and the sky mask (one byte a pixel, 0xFF where the land is) from the folder. */
    private inner class PhotoLoadTask : ScopedTask(Clock.getScope()) {
        override fun doRun() {
            val photo = File(folder, PHOTO)
            if (!photo.exists()) return errorFinish(RsError("fileNotFound", "Photo not found, path=${photo.path}"))
            RsBitmap().load(photo.readBytes(), 0)
            val maskFile = File(folder, MASK)
            if (!maskFile.exists()) return
            val mask = RsBitmap()
            mask.load(maskFile.readBytes(), 0)
            val rgba = checkNotNull(mask.pixels)
            mask.pixels = ByteArray(mask.width * mask.height) { rgba[it * 4] }
            mask.bytesPerPixel = 1
            mask.channelCount = 1
            view.mask = mask
        }
    }

    companion object {
        const val MANIFEST = "landscape.ywlj"
        const val PHOTO = "photo.jpg"
        const val MASK = "mask.png"
    }
}

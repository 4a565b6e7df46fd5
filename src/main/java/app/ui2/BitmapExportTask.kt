/*
 * Captures the GL stage into a bitmap and writes it as a JPEG, optionally producing a shareable
 * URL. The work hops threads: doStart posts rendering to the GL thread, then the bitmap is posted
 * to the main thread for saving. Cancellation is checked at each step, so a cancelled task stops
 * without finishing. The task ends through done() on success or errorFinish() on a write or URI
 * failure.
 */
package app.ui2

import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import capture.ScreenCapture
import app.preload.AppWindow
import app.preload.ScreenshotTask as BaseTask
import i18n.Localizer
import platform.AppContext
import app.thread.Clock
import debug.DebugFlags
import rs.core.RsError
import rs.core.p
import rs.core.severe
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Task that captures the screen to a bitmap and saves it to a file (e.g. for sharing)
 */

internal class BitmapExportTask(
    private val win: AppWindow,
    private val path: String,

    private var orientaion: Int,

    /**
     * Called right before capturing starts
     */
    private var beforeCapture: (() -> Unit)?
) : BaseTask() {
    override fun doStart() {
        win.glThreadController.post {
            captureAndSave()
        }
    }

    private fun captureAndSave() {
        if (isCancelled) return
        val ssImg = renderBitmap()
        // renderBitmap returns null only after cancellation, which saveOnMainThread checks again
        // before unwrapping the bitmap.
        Clock.mainThread.post {
            saveOnMainThread(ssImg)
        }
    }

    private fun saveOnMainThread(ssImg: Bitmap?) {
        if (isCancelled) return
        saveBitmap(checkNotNull(ssImg))
    }

    private fun saveBitmap(ssImg: Bitmap) {
        val context = AppContext.getContext()

        var file: File
        if (path.startsWith("cache://")) {
            val pathSuffix = path.removePrefix("cache://")
            val cacheDir: File? = context.externalCacheDir ?: context.cacheDir
            checkNotNull(cacheDir)
            file = File("${context.cacheDir}/$pathSuffix")
        } else {
            file = File(path)
        }

        // An existing file is deleted first so the export replaces it.
        if (file.exists()) {
            file.delete()
        }

        try {
            p("exporting bitmap to " + file.getAbsolutePath());
            // Write failures are logged, the bitmap is recycled and the task finishes with an error.
            compressToFile(ssImg, Bitmap.CompressFormat.JPEG, 100, file.getAbsolutePath())
        } catch (e: Exception) {
            severe("file save error...\n" + e)
            ssImg.recycle()
            errorFinish(RsError("error", Localizer.translate("Error")))
            return
        }
        ssImg.recycle()

        if (isBackground()) {
            val imagePath = File(file.absolutePath)
            val url: String
            // Before API 24 a plain file URI is used. From 24 on, a FileProvider content URI is
            // needed, and getUriForFile throws IllegalArgumentException when the file lies outside
            // the provider's configured paths.
            if (Build.VERSION.SDK_INT < 24) {
                //provide uri for file
                val screenshotUri: Uri = Uri.fromFile(imagePath)
                url = screenshotUri.toString()
            } else {
                try {
                    val uri: Uri = FileProvider.getUriForFile(context,
                        "yo.free.fileprovider", imagePath)
                    url = uri.toString()
                } catch (e: IllegalArgumentException) {
                    // Records the path, the existence flag and the is-file flag to help diagnose
                    // why the provider rejected the file.
                    val message = String.format("file=%s,exists=%b,isFile=%b",
                        imagePath.getAbsolutePath(),
                        imagePath.exists(),
                        imagePath.isFile())

                    DebugFlags.log("Unable to share screenshot", message)
                    errorFinish(RsError("error", Localizer.translate("Error")))
                    return
                }
            }

            this.url = url
        }
        done()
    }


    @Throws(IOException::class)
    private fun compressToFile(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, filePath: String) {
        // use closes the stream even when compressing fails, and a false result from compress
        // becomes an IOException so saveBitmap takes its error branch.
        FileOutputStream(filePath).use { out ->
            if (!bitmap.compress(format, quality, out)) throw IOException("compress failed, path=$filePath")
            out.flush()
        }
    }

    private fun renderBitmap(): Bitmap? {
        // The hook runs on the GL thread, after captureAndSave's cancellation check but before
        // this one.
        beforeCapture?.invoke()
        val screen = win.glView
        if (isCancelled) return null

        val stage = screen.stage2

        // in landscape the captured height equals the stage width
        val width = stage.width
        val height = stage.height
        val h = if (orientaion == Configuration.ORIENTATION_LANDSCAPE) width else height
        val ssImg = ScreenCapture.capture(0, 0, width, h)
        if (isCancelled) return null
        // Marks the bitmap opaque, which matches the JPEG output since JPEG has no alpha channel.
        ssImg.setHasAlpha(false)

        return ssImg
    }
}

package thumbs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import app.thread.Clock
import rs.core.task.RsTask
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

/**
 * Makes a landscape's thumbnail from its files: the photo ("photo.jpg") of its folder or archive,
 * cropped to width x height and written as JPEG to [path]. Finishes with [resultPath] set, or null
 * when the landscape has no readable photo.
 */
class ThumbnailTask(
    private val url: Uri,
    private val width: Int,
    private val height: Int,
    val landscapeInfo: LandscapeInfo,
    private val path: String,
) : RsTask() {
    var resultPath: String? = null
        private set

    override fun doStart() {
        Clock.io.post {
            val written = runCatching { write() }.getOrDefault(false)
            threadController.post {
                if (written) resultPath = path
                done()
            }
        }
    }

    private fun write(): Boolean {
        val file = File(url.path ?: return false)
        val bytes = when {
            file.isDirectory -> File(file, "photo.jpg").takeIf { it.exists() }?.readBytes()
            file.exists() -> ZipFile(file).use { zip ->
                zip.entries().asSequence().firstOrNull { it.name.endsWith("photo.jpg") }?.let { zip.getInputStream(it).readBytes() }
            }
            else -> null
        } ?: return false
        val photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return false
        val thumbnail = ThumbnailUtils.extractThumbnail(photo, width, height)
        File(path).parentFile?.mkdirs()
        return FileOutputStream(path).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}

package archive

import platform.AppContext
import rs.core.RsError
import rs.core.file.LocalFile
import rs.core.task.RsTask
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Gives the one file a local landscape can be sent as: its file, or its folder packed into a
 * .yla (zip) file in the cache folder.
 */
class LandscapeFileTask(private val info: LandscapeInfo) : RsTask() {
    private var file: File? = null

    /** The landscape's file; null until the task is done, or when it failed. */
    fun getFile(): File? = file

    override fun doStart() {
        val source = File(LocalFile(checkNotNull(info.id)).path)
        if (source.isFile) {
            file = source
            done()
            return
        }
        if (!source.isDirectory) {
            errorFinish(RsError("error", "Landscape file not found"))
            return
        }
        val target = File(AppContext.getContext().cacheDir, source.name + ".yla")
        ZipOutputStream(target.outputStream()).use { zip ->
            source.walkTopDown().filter { it.isFile }.forEach {
                zip.putNextEntry(ZipEntry(it.relativeTo(source).path))
                it.inputStream().use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
        }
        file = target
        done()
    }
}

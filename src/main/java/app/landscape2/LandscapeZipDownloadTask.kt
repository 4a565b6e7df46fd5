package app.landscape2

import java.io.File

/** Gets the zip "<fileName>_<fileIndex>.zip" of a landscape's appdata and unpacks it; a copy that holds all [setFileNames] files is kept. */
class LandscapeZipDownloadTask(landscape: Landscape, fileName: String, fileIndex: Int) :
    LandscapeAppdataTask(landscape, "${fileName}_$fileIndex.zip", 0) {
    private var fileNames: List<String> = emptyList()

    /** The files the zip holds. */
    fun setFileNames(names: List<String>) {
        fileNames = names
    }

    override fun isCached(): Boolean {
        val dir = File(getFileLocation().getPath())
        return dir.exists() && fileNames.all { File(dir, it).exists() }
    }
}

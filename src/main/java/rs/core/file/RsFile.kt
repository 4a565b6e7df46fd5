package rs.core.file

import java.io.File

/** A file of the program's storage by its path. */
class RsFile(private val path: String) {
    fun exists(): Boolean = File(path).exists()

    fun getPath(): String = path
}

/** The appdata file download (AppdataFileDownloadTask), as the texture loads name its type. */
typealias LatLngBounds = yo.lib.mp.model.appdata.AppdataFileDownloadTask

package app.download

import android.app.DownloadManager
import android.content.Context
import app.system.SystemContext

/** Whether the system's download service is there to fetch files. */
object DownloadSupport {
    fun isAvailable(): Boolean {
        val context = SystemContext.requireInstance().appContext
        return context.getSystemService(Context.DOWNLOAD_SERVICE) is DownloadManager
    }
}

package app.download

import rs.core.MpLogger
import rs.core.formatStackTrace
import rs.core.p

/** Writes each file download started to the log: URL, task name, whether the user asked for it and, in debug logging, where the task was made. */
object DownloadHistory {
    fun record(url: String, constructionStack: Throwable, name: String?, manual: Boolean) {
        p("DownloadHistory", "url=$url, name=$name, manual=$manual")
        if (MpLogger.rd) {
            p("DownloadHistory", constructionStack.formatStackTrace())
        }
    }
}

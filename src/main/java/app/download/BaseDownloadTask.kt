package app.download

import rs.core.file.RsFile
import rs.core.task.RsTask

/** A download of [url] into the folder [destinationPath]; [resultFile] is the file written once it succeeds. */
abstract class BaseDownloadTask(var url: String, private val destinationPath: String) : RsTask() {
    /** True when the user asked for this download. */
    var manual = false

    /** Builds the URL anew from the listener's domain before each attempt; without one [url] stays. */
    var domainUrlProvider: DomainUrlProvider? = null

    /** Where the task was made, for the download history. */
    val constructionStack = Throwable("Download task created")

    var resultFile: RsFile? = null
        protected set

    fun destinationDir(): String = destinationPath

    fun interface DomainUrlProvider {
        fun buildUrl(domain: String?): String
    }
}

package yo.lib.mp.model.landscape

import archive.Zip

import i18n.Localizer

import rs.core.RsError
import rs.core.file.FileTextReader
import rs.core.file.LocalFile
import rs.core.log
import rs.core.json.JsonHelper
import rs.core.severe
import rs.core.task.ScopedTask

import yo.lib.mp.model.storage.UrlContent

import app.thread.Clock

class LandscapeManifestDiskLoadTask(val parentUrl: String) : ScopedTask(Clock.getScope()) {

    /**
     * Set only by a successful parse; stays null after any error path.
     */
    var result: LandscapeManifest? = null
        private set


    /**
     * JSON manifest file to model object
     * @param text JSON text
     */
    private fun readJson(text: String): LandscapeManifest? {
        // Returns null only when parseObjectSafely yields null. Exceptions from
        // LandscapeManifest.readJson reach doRun.
        var result: LandscapeManifest? = null
        val manifestObj = JsonHelper.parseObjectSafely(text) ?: return null
        result = LandscapeManifest()
        result.readJson(manifestObj)
        result.seal()

        return result
    }

    override fun doRun() {
        log("LandscapeManifestDiskLoadTask.doStart(), url=${parentUrl}")

        var text: String? = null
        var errorCode: String? = null
        var errorMessage: String? = null

        if (parentUrl.startsWith("file://") || parentUrl.startsWith("document://")) {
            val dir = LocalFile(parentUrl)
            // A directory is read in place; anything else at that path is opened as a zip archive.
            if (dir.isDirectory) {
                val file = LocalFile(parentUrl, "landscape.ywlj")
                if (file.exists()) {
                    text = FileTextReader.readText(file.path)
                } else {
                    // Leaves text null; the code and message are used below when building the
                    // RsError.
                    errorCode = "fileNotFound"
                    errorMessage = "File not found, path=${file.path}"
                }
            } else {
                val result = Zip.loadTextFile(dir, "landscape.ywlj")
                val error = result.error
                if (error != null) {
                    severe("LandscapeManifestDiskLoadTask, Zip.loadTextFile(file, LandscapeInfo.MANIFEST_FILE_NAME) error");
                    errorFinish(error)
                    return
                }
                text = result.text
            }
        } else if (parentUrl.startsWith("content://")) {
            val urlContent = UrlContent
            if (urlContent.isDirectory(parentUrl)) {
                val result = urlContent.loadTextFileAtContentUrl(parentUrl, "landscape.ywlj")
                val error = result.error
                if (error != null) {
                    severe("LandscapeManifestDiskLoadTask, UrlContent.loadTextFileAtContentUrl error: ${error}");
                    errorFinish(error)
                    return
                }
                text = result.text
            } else {
                val result = Zip.loadTextFileAtContentUrl(parentUrl, "landscape.ywlj")
                val error = result.error
                if (error != null) {
                    severe("LandscapeManifestDiskLoadTask, Zip.loadTextFileAtContentUrl error");
                    errorFinish(error)
                    return
                }
                text = result.text
            }
        } else if (parentUrl.startsWith("assets://")) {
            // No existence check here; a null text falls through to the text-null branch.
            text = FileTextReader.readText("$parentUrl/landscape.ywlj")
        } else {
            val error = RsError("error",
                """
                 Unexpected scheme
                 url: "${parentUrl}"
                """.trimIndent())
            severe("LandscapeManifestDiskLoadTask, unexpected scheme error");
            errorFinish(error)
            return
        }

        if (text == null) {
            // errorCode falls back to "error" when the file-not-found branch was not taken.
            val error = RsError(errorCode ?: "error", Localizer.translate("Error"), "text is null, $errorMessage")
            severe("LandscapeManifestDiskLoadTask, text is null error");
            errorFinish(error)
            return
        }
        try {
            result = readJson(text)
            if (result == null) {
                severe("LandscapeManifestDiskLoadTask, Manifest JSON error");
                errorFinish(RsError("error", "Manifest JSON error"))
                return
            }
        }
        catch (ex: IllegalArgumentException) {
            // Only IllegalArgumentException is caught. For a local directory, the unreadable
            // manifest is deleted before the error is reported, so a later run takes the
            // fileNotFound branch.
            if (parentUrl.startsWith("file://") || parentUrl.startsWith("document://")) {
                val dir = LocalFile(parentUrl)
                if (dir.isDirectory) {
                    val file = LocalFile(dir.path, "landscape.ywlj")
                    if (file.exists()) {
                        log("LandscapeManifestDiskLoadTask", "delete badFile: ${file.path}");
                        file.delete()
                    }
                }
            }
            severe("LandscapeManifestDiskLoadTask, Manifest JSON error 2");
            val error = RsError("error", "Manifest JSON error: " + ex.message,
                "${ex.message}, url=$parentUrl; verify the manifest text at https://jsonformatter.curiousconcept.com")
            errorFinish(error)
        }
    }

}

/*
 * Reads one named entry of a zip archive as text, from a local path or an Android content url.
 * Both public methods open a stream and hand it to read, which returns the first entry with that
 * exact name; IO failures come back as an error result instead of throwing.
 */
package archive

import app.system.SystemContext
import rs.core.RsError
import rs.core.file.LocalFile
import rs.core.file.TextLoadResult
import java.io.InputStream
import java.util.zip.ZipInputStream

/** Reads one text file from a zip archive (a landscape file) on disk or at a content url. */
object Zip {
    fun loadTextFile(file: LocalFile, name: String): TextLoadResult = try {
        file.path.let { java.io.FileInputStream(it) }.use { read(it, name) }
    } catch (e: java.io.IOException) {
        TextLoadResult(null, RsError("error", e.message))
    }

    fun loadTextFileAtContentUrl(url: String, name: String): TextLoadResult = try {
        // A null stream is turned into FileNotFoundException so that it reaches the same catch as
        // other IO errors.
        val stream = SystemContext.requireInstance().appContext.contentResolver.openInputStream(android.net.Uri.parse(url))
            ?: throw java.io.FileNotFoundException(url)
        stream.use { read(it, name) }
    } catch (e: java.io.IOException) {
        TextLoadResult(null, RsError("error", e.message))
    }

    private fun read(input: InputStream, name: String): TextLoadResult {
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: break
            if (entry.name == name) return TextLoadResult(zip.bufferedReader().readText(), null)
        }
        // Reached when no entry has the name, including for an empty archive.
        return TextLoadResult(null, RsError("fileNotFound", "$name not found in archive"))
    }
}

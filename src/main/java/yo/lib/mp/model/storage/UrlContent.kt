/*
 * Reads storage access framework documents through the app's content resolver.
 * loadTextFileAtContentUrl queries the tree's children, scans the rows for the asked display name
 * and reads the first match as text. It reports failures as a TextLoadResult error rather than
 * throwing.
 */
package yo.lib.mp.model.storage

import android.net.Uri
import android.provider.DocumentsContract
import app.system.SystemContext
import rs.core.RsError
import rs.core.file.TextLoadResult

/** Files reached through content:// urls (the storage access framework). */
object UrlContent {
    private val resolver get() = SystemContext.requireInstance().appContext.contentResolver

    /** Whether [url] is a document tree (a folder). */
    fun isDirectory(url: String): Boolean = DocumentsContract.isTreeUri(Uri.parse(url))

    /** Reads the text of the child [name] of the folder at [url]. */
    fun loadTextFileAtContentUrl(url: String, name: String): TextLoadResult {
        val tree = Uri.parse(url)
        val parentId = DocumentsContract.getTreeDocumentId(tree)
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
        return try {
            // The projection fixes column 0 as the document id and column 1 as the display name,
            // which the loop reads by index.
            resolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    if (c.getString(1) == name) {
                        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0))
                        // A null stream yields null text with no error.
                        val text = resolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                        return TextLoadResult(text, null)
                    }
                }
            }
            // Reached when no child has that name or the query itself returns null.
            TextLoadResult(null, RsError("fileNotFound", "$name not found, url=$url"))
        } catch (e: Exception) {
            TextLoadResult(null, RsError("error", e.message))
        }
    }
}

package landscape.author

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import app.permissions.LandscapeStorage2
import app.permissions.Permission
import platform.AndroidContext
import app.thread.Clock
import debug.DebugFlags
import rs.core.file.FileFinder
import rs.core.file.FsEntry
import rs.core.file.StreamUtils
import rs.core.log
import rs.core.severe
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent
import saf.SafUtils
import yo.core.options.AppPrefs
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.io.IOException

class MoveLandscapesToPermittedStorageTask: ScopedTask(Clock.get()) {

    private val appContext: Context
        get() = AndroidContext.context

    class MoveRecord(
        private val sourceFile: File,
        var targetFile: DocumentFile,
    ) {
        val uri:String
            get() {
                return "file://" + sourceFile.absolutePath
            }
    }

    /**
     * Insertion-ordered; a repeated source path overwrites its earlier record.
     */
    val moveRecords: MutableMap<String, MoveRecord> = LinkedHashMap()

    private val idReplacer = LandscapeIdReplacer()

    /**
     * Records are cleared first so only this run's moves reach doFinish. Directory 6 is scanned on
     * every run while it still holds authored landscapes; directories 1 and 4 only until the moved
     * flag is set.
     */
    override fun doRun() {
        log("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "doRun")
        moveRecords.clear()
        if (hasAuthoredLandscapes()) {
            log("AuthorLandscape.MoveLandscapesToPermittedStorageTask", "moving authored landscapes from files to saf")
            moveFromDir(Disk.getStorageDirPath(6), LandscapeStorage.StorageDirType.MY)
        }
        if (!AppPrefs.isLandscapeMovedToStorage) {
            moveFromDir(Disk.getStorageDirPath(1), LandscapeStorage.StorageDirType.MY)
            moveFromDir(Disk.getStorageDirPath(4), LandscapeStorage.StorageDirType.IMPORTED)
        }
    }

    /**
     * The flag is set even when copies failed, so directories 1 and 4 are not scanned by later
     * runs; with no records, id rewriting and notification are skipped.
     */
    override fun doFinish(e: TaskEvent) {
        AppPrefs.isLandscapeMovedToStorage = true
        if (moveRecords.isEmpty()) return
        idReplacer.replaceLandscapeIds(condition = { hasRecord(it) }, replace = { lookupLandscapeName(it) })
        LandscapeStorageNotifier.dispatchMajorChange()
    }

    private fun hasRecord(landscapeId: String): Boolean {
        return moveRecords.containsKey(landscapeId)
    }

    private fun lookupLandscapeName(landscapeId: String): String {
        // Cannot be null because replaceLandscapeIds calls replace only after hasRecord returned
        // true for the same id.
        val moveRecord = checkNotNull(moveRecords.get(landscapeId))
        val documentFile = moveRecord.targetFile
        val name = documentFile.uri.toString()
        return name
    }

    private fun moveFromDir(path: String, type: LandscapeStorage.StorageDirType) {
        val landscapeStorage: LandscapeStorage = YoStorage.landscapeStorage
        // With no target folder, the source directory is left untouched.
        val targetDir = landscapeStorage.findOrCreateDir(type) ?: return
        val sourceDir = File(path)
        moveFiles(sourceDir, targetDir)
    }

    private fun moveFiles(sourceDir: File, targetDir: DocumentFile) {
        val TAG = "AuthorLandscape.MoveLandscapesToPermittedStorageTask"
        log(TAG, "MoveLandscapesToPermittedStorageTask.moveFiles()...")
        // An unreadable or missing directory yields null and nothing is moved. Directories without
        // landscape.ywlj fall through to the suffix check, and entries matching neither rule are
        // ignored.
        val files = sourceDir.listFiles() ?: return
        for (sourceFile in files) {
            log(TAG, "sourceFile: " + sourceFile.absolutePath)
            if (sourceFile.isDirectory) {
                if (FileFinder.find(sourceFile, "landscape.ywlj") != null) {
                    if (copyLandscapeDir(sourceFile, targetDir)) {
                        sourceFile.deleteRecursively()
                    }
                    continue
                }
            }
            if (sourceFile.name.endsWith("yla")) {
                if (copyLandscapeFile(sourceFile, targetDir)) {
                    sourceFile.delete()
                }
                continue
            }
        }
    }

    /**
     * A taken name becomes "moved_" plus the current millis. Only .ywlj, photo.jpg and mask.png
     * files are copied, each with its MIME type. Returns true when listing and copying end without
     * IOException, even if no file qualified; a record is added only when at least one file was
     * copied.
     */
    private fun copyLandscapeDir(dir: File, targetDir: DocumentFile): Boolean {
        val TAG = "AuthorLandscape.MoveLandscapesToPermittedStorageTask"
        log(TAG, "doRun: copying " + dir.absolutePath)
        val landscapeDir = checkNotNull(
            if (SafUtils.findChild(targetDir, dir.name) != null) {
                // name collision
                val time = System.currentTimeMillis()
                targetDir.createDirectory("moved_" + time)
            } else {
                // no name collision
                targetDir.createDirectory(dir.name)
            }
        )
        log(TAG, "landscapeDir: " + landscapeDir.uri)
        try {
            val files = dir.listFiles() ?: return false
            var result = false
            for (f in files) {
                log(TAG, "doRun: copying file " + f.absolutePath)
                var mimeType: String? = null
                if (f.name.endsWith("ywlj")) {
                    mimeType = "application/yowindow"
                } else if (f.name.endsWith("photo.jpg")) {
                    mimeType = "image/jpeg"
                } else if (f.name.endsWith("mask.png")) {
                    mimeType = "image/png"
                }
                if (mimeType != null) {
                    val sourceFile = f
                    val targetFile = landscapeDir.createFile(mimeType, f.name)
                    if (targetFile != null) {
                        val os = checkNotNull(appContext.contentResolver.openOutputStream(targetFile.uri))
                        StreamUtils.copy(sourceFile.inputStream(), os)
                        log(TAG, "doRun: copied file " + f.absolutePath)
                        result = true
                    }
                }
            }
            if (result) {
                log(TAG, "doRun: copied " + dir.absolutePath)
                val moveRecord = MoveRecord(dir, landscapeDir)
                moveRecords.put(moveRecord.uri, moveRecord)
            }
            return true
        } catch (e: IOException) {
            // With failFast the IOException is rethrown as an Error; otherwise it is reported and
            // false keeps the source in place.
            if (DebugFlags.failFast) {
                throw Error(e)
            }
            severe(e)
        }
        return false
    }

    /**
     * A name collision becomes the current millis plus ".yla"; the record is added only after the
     * stream copy completes.
     */
    private fun copyLandscapeFile(sourceFile: File, targetDir: DocumentFile): Boolean {
        val TAG = "AuthorLandscape.MoveLandscapesToPermittedStorageTask"
        log(TAG, "doRun: copying " + sourceFile.absolutePath)
        val targetDocument = checkNotNull(
            if (SafUtils.findChild(targetDir, sourceFile.name) != null) {
                // name collision
                targetDir.createFile("application/yowindow", "" + System.currentTimeMillis() + ".yla")
            } else {
                // no name collision
                targetDir.createFile("application/yowindow", sourceFile.name)
            }
        )
        log(TAG, "targetDocument: " + targetDocument.uri)
        try {
            val os = checkNotNull(appContext.contentResolver.openOutputStream(targetDocument.uri))
            StreamUtils.copy(sourceFile.inputStream(), os)
            val moveRecord = MoveRecord(sourceFile, targetDocument)
            moveRecords.put(moveRecord.uri, moveRecord)
        } catch (e: IOException) {
            if (DebugFlags.failFast) {
                throw Error(e)
            }
            severe(e)
            return false
        }
        return true
    }

    companion object {

        @JvmStatic
        fun isMigrationNeeded(): Boolean {
            if (!YoStorage.landscapeStorage.isInitialized()) return false

            return LandscapeStorage2.safPolicy.isGranted(Permission.STORAGE)
                    && !AppPrefs.isLandscapeMovedToStorage || hasAuthoredLandscapes()
        }

        /**
         * Checks only direct children: a folder containing landscape.ywlj, or any entry whose name
         * ends in "yla", counts.
         */
        fun hasAuthoredLandscapes(): Boolean {
            val rootPath = Disk.getStorageDirPath(6)
            val root = FsEntry(rootPath)
            val children = root.listChildren() ?: return false
            for (child in children) {
                if (child.isDirectory()) {
                    if (child.findChild("landscape.ywlj") != null ) {
                        return true
                    }
                }

                if (child.name.endsWith("yla")) {
                    return true
                }
            }
            return false
        }
    }
}

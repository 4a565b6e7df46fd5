package yo.lib.mp.model.landscape

import app.thread.Clock
import rs.core.task.RsTask
import rs.core.task.ScopedTask

/** Where the user's own landscapes are kept on the device (LandscapeManager.diskRepo). */
abstract class LandscapeDiskRepository {
    /** Makes the folder of a new landscape and returns its landscape id, null when it can't be made. */
    protected abstract fun createLandscapeFolder(): String?

    /** Deletes the landscape's folder with its files. */
    protected abstract fun deleteLandscapeFolder(landscapeId: String)

    /** Writes one file into the landscape's folder, replacing it. */
    abstract fun writeFile(landscapeId: String, fileName: String, bytes: ByteArray)

    /** Reserves an id for a new landscape, in the background; the task's id stays null on failure. */
    fun acquireNewId(): AcquireLandscapeIdTask = AcquireLandscapeIdTask { createLandscapeFolder() }

    /** Deletes the landscape in the background; the task's name is the landscape id. */
    fun deleteLandscape(landscapeId: String): RsTask {
        val task = object : ScopedTask(Clock.getScope()) {
            override fun doRun() {
                deleteLandscapeFolder(landscapeId)
            }
        }
        task.name = landscapeId
        return task
    }
}

/** See LandscapeDiskRepository.acquireNewId. */
class AcquireLandscapeIdTask(private val create: () -> String?) : ScopedTask(Clock.getScope()) {
    var id: String? = null
        private set

    override fun doRun() {
        id = create()
    }
}

package yo.lib.mp.model.landscape

import app.thread.Clock
import rs.core.task.ScopedTask

/**
 * Writes a landscape of the user's own into its folder, in the background: the photo when one is
 * set, an empty .nomedia file when asked for (keeps the photo out of the gallery), and the manifest
 * as the landscape's info holds it when the task starts (the manifest belongs to the thread that
 * starts the task, so it is written out there).
 */
class SaveLandscapeToFolderTask(
    private val repo: LandscapeDiskRepository,
    val landscapeId: String,
) : ScopedTask(Clock.getScope()) {
    var photoJpg: ByteArray? = null
    var includeNomediaFile = false
    private var manifestText: String? = null

    override fun doStart() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info != null && info.hasManifest) manifestText = info.manifest.serializeToString()
        super.doStart()
    }

    override fun doRun() {
        photoJpg?.let { repo.writeFile(landscapeId, "photo.jpg", it) }
        if (includeNomediaFile) repo.writeFile(landscapeId, ".nomedia", ByteArray(0))
        manifestText?.let { repo.writeFile(landscapeId, "landscape.ywlj", it.toByteArray()) }
    }
}

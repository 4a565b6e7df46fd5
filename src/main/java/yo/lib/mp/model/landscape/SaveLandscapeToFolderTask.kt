package yo.lib.mp.model.landscape

import app.thread.Clock
import rs.core.task.ScopedTask

/**
 * Writes a landscape of the user's own into its folder, in the background: the photo when one is
 * set, an empty .nomedia file when asked for (keeps the photo out of the gallery), and the manifest
 * as the landscape's info holds it.
 */
class SaveLandscapeToFolderTask(
    private val repo: LandscapeDiskRepository,
    val landscapeId: String,
) : ScopedTask(Clock.getScope()) {
    var photoJpg: ByteArray? = null
    var includeNomediaFile = false

    override fun doRun() {
        photoJpg?.let { repo.writeFile(landscapeId, "photo.jpg", it) }
        if (includeNomediaFile) repo.writeFile(landscapeId, ".nomedia", ByteArray(0))
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info != null && info.hasManifest) {
            repo.writeFile(landscapeId, "landscape.ywlj", info.manifest.serializeToString().toByteArray())
        }
    }
}

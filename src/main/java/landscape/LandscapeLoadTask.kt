package landscape

import rs.core.task.CompositeTask
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask

/**
 * Opens a landscape kept at a content: url (the user's storage): reads its manifest into its
 * LandscapeInfo; resultPath is the landscape's path once it opened, null when it did not.
 */
class LandscapeLoadTask(private val path: String) : CompositeTask() {
    var resultPath: String? = null
        private set

    override fun doInit() {
        super.doInit()
        val task = LandscapeManifestDiskLoadTask(path)
        task.onFinishCallback = {
            val manifest = task.result
            if (task.isSuccess && manifest != null) {
                LandscapeInfoCollection.getOrCreate(path).manifest = manifest
                resultPath = path
            }
        }
        add(task)
    }
}

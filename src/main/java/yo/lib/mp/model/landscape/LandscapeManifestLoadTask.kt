/*
 * Downloads a server landscape's landscape.ywlj by its short id and reads it into a sealed
 * manifest. The manifest is set on the main info in LandscapeInfoCollection, which is created if
 * missing. On a failed download nothing is stored.
 */
package yo.lib.mp.model.landscape

import rs.core.json.JsonDownloadTask
import rs.core.task.CompositeTask

/** Downloads a server landscape's manifest (the landscape's id is its url) into its LandscapeInfo. */
class LandscapeManifestLoadTask(private val landscapeId: String) : CompositeTask() {
    override fun doInit() {
        super.doInit()
        val url = LandscapeServer.resolvePhotoFileUrl(LandscapeServer.getShortId(landscapeId), "landscape.ywlj")
        val task = JsonDownloadTask(url)
        task.onFinishCallback = {
            if (task.isSuccess) {
                val manifest = LandscapeManifest()
                manifest.readJson(task.getJsonObject())
                manifest.seal()
                LandscapeInfoCollection.getOrCreate(landscapeId).manifest = manifest
            }
        }
        add(task)
    }
}

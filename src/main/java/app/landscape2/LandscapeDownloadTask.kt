/*
 * Downloads a remote landscape's landscape.ywlj JSON and, when that file's version is newer than
 * the locally stored manifest version, marks the landscape info for redownload and applies it.
 * doInit rejects ids that are not remote before queuing the single download step.
 */
package app.landscape2

import kotlinx.serialization.json.JsonObject
import logging.Log
import rs.core.json.JsonDownloadTask
import rs.core.json.JsonHelper
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeDownloadTask(private val landscapeId: String) : CompositeTask() {

    private fun startDownload() {
        val url = LandscapeServer.resolvePhotoFileUrl(LandscapeServer.getShortId(landscapeId), "landscape.ywlj")
        val task = JsonDownloadTask(url)
        task.onFinishCallback = object : RsTask.OnFinishListener {
            override fun onFinish(event: TaskEvent) {
                // A failed download ends here and leaves the landscape info untouched.
                if (!task.isSuccess()) return
                checkVersion(task.getJsonObject())
            }
        }
        add(task, false, "successive")
    }

    private fun checkVersion(json: JsonObject) {
        // A file without a version field counts as version 1, so a manifest at version 1 triggers
        // nothing, while file version 3 over manifest version 2 sets redownloadPending.
        val version = JsonHelper.getIntOrDefault(json, "version", 1)
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        val manifestVersion = info.manifest.version
        if (manifestVersion < version) {
            info.redownloadPending = true
            info.apply()
        }
    }

    override fun doInit() {
        super.doInit()
        if (!LandscapeInfo.isRemote(landscapeId)) {
            Log.entry.addParam("landscapeId", landscapeId)
            error("Only remote landscapes expected")
        }
        startDownload()
    }
}

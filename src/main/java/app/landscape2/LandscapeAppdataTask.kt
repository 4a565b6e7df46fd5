package app.landscape2

import appdata.AppdataFileTask
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Loads an appdata file of the landscape from the appdata server.
 */
open class LandscapeAppdataTask(val landscape: Landscape, fileName: String, fallbackDefault: Int) :
    AppdataFileTask(fileName, fallbackDefault, "appdata/${formatId(landscape.requireInfo().id)}") {

    companion object {
        /**
         * Formats the id as a landscape folder path
         */
        private fun formatId(id: String): String {
            // Uses the short id so the folder matches the server layout, e.g.
            // "landscape/<shortId>".
            return "landscape/" + NativeLandscapeIds.findShortId(id)
        }
    }

    override fun buildUrl(basePath: String): String {
        return AppdataServer.getServerUrl(basePath) + "/" + formatId(landscape.requireInfo().id)
    }

    override fun doStart() {
        super.doStart()
        // Registers the task with the landscape on its own thread after the base start runs.
        landscape.threadController.post { landscape.addTask(this@LandscapeAppdataTask) }
    }
}

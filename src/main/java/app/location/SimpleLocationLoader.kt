/*
 * Starts a foreground, server-forced LocationInfoLoadTask for a location id, with a suffix added
 * to the client item. Each task stays in a list until its finish callback removes it.
 */
package app.location

import rs.core.task.TaskEvent

class SimpleLocationLoader : LocationLoader() {
    private val tasks = ArrayList<LocationInfoLoadTask>()

    override fun load(locationId: String, clientItem: String) {
        val request = LocationInfoRequest(locationId)

        request.background = false
        request.clientItem = clientItem + "_w"

        val task = LocationInfoLoadTask(request)

        task.name = "SimpleLocationInfoDownloader"
        task.forceServer = true

        task.onFinishCallback = {
            e -> this.removeCompletedTask(task, e)
        }

        tasks.add(task)

        task.start()
    }

    private fun removeCompletedTask(task: LocationInfoLoadTask, e: TaskEvent) {
        tasks.remove(task)
    }
}

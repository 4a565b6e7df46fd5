/*
 * Loads a landscape through LandscapeFactory and installs it in the given LandscapeView2. doInit
 * creates the load task and adds it as a child. The finish callback ignores cancelled loads;
 * otherwise it sets the context's forceLoadEnabled, hands the landscape to the view and notifies
 * LandscapeInfoCollection.
 */
package app.landscape2

import logging.Log
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent

class OpenLandscapeTask(private val landscapeNest: LandscapeView2, val landscapeId: String) : CompositeTask() {
    @JvmField
    var forceLoad = false
    private var loadTask: LandscapeLoadTask2? = null

    init {
        // Ids containing '#' are logged and rejected at construction.
        if (landscapeId.contains("#")) {
            Log.putString("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        name = "OpenLandscapeTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        val landscapeLoadTask = LandscapeFactory.create(landscapeNest.context, landscapeId)
        loadTask = landscapeLoadTask
        landscapeLoadTask.onFinishCallback = finishCallback
        add(landscapeLoadTask)
    }

    /**
     * Property initialization at construction sets this before doInit runs.
     */
    private val finishCallback = object : RsTask.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val landscapeLoadTask = loadTask
            if (landscapeLoadTask == null) {
                Log.putString("landscapeId", landscapeId)
                Log.error(IllegalStateException("landscapeLoadTask is null"))
                return
            }
            if (landscapeLoadTask.isCancelled) {
                loadTask = null
                return
            }
            val context = landscapeNest.context
            // True only when forceLoad is set and the load succeeded; a failed load that was not
            // cancelled still reaches setLandscape.
            context.forceLoadEnabled = forceLoad && landscapeLoadTask.isSuccess
            val landscape = landscapeLoadTask.landscape
            landscapeNest.setLandscape(landscape)
            loadTask = null
            LandscapeInfoCollection.notifyChanged()
        }
    }
}

/*
 * Loads a Spine object for a landscape from the task's file location with the given atlas and
 * skeleton paths. The load is wrapped in a ThreadSwitchTask on the landscape's thread controller.
 * spineObject stays null until a load finishes successfully and uncancelled.
 */
package app.landscape2

import rs.core.task.TaskBuilder
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineObjectLoadTask

class LandscapeSpineLoader(
    landscape: Landscape,
    val spineManager: RsSpineManager,
    private val atlasPath: String,
    private val skelPaths: Array<String>,
    fileName: String,
    loadPriority: Int
) : LandscapeAppdataTask(landscape, fileName, loadPriority) {

    var spineObject: SpineObject? = null

    override fun createLoadTasks() {
        // The TaskBuilder builds the SpineObjectLoadTask lazily, inside the thread switch.
        val loadTask = ThreadSwitchTask(landscape.threadController, TaskBuilder {
            SpineObjectLoadTask(spineManager, getFileLocation().getPath(), atlasPath, skelPaths).apply {
                onFinishCallback = { e ->
                    val task = e.task as SpineObjectLoadTask
                    if (task.isSuccess && !task.isCancelled) {
                        this@LandscapeSpineLoader.spineObject = task.spineObject
                    }
                }
            }
        })
        add(loadTask)
    }
}

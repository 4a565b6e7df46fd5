/*
 * Keeps one SpineObjectLoadTask for each atlas and skeleton hash, together with a count of how
 * many load tasks registered that hash. addTask raises the count but keeps the first task, so
 * later loads can find and reuse it. removeTask lowers the count, and when a failed task's count
 * is 1 it disposes the entry and drops it. dispose frees every entry's texture and native skeleton
 * and logs any entry whose count is not zero.
 */
package rs.lib.mp.spine

import logging.Log
import j5.Physics

class SpineObjectRepo(private val spineManager: RsSpineManager) {
    companion object {
        /**
         * Tasks are reference counted.
         * See [addTask]
         * See [removeTask]
         */
        const val DISPOSE_LAST_TASK = false
    }
    /**
     * these are spine data loading tasks
     */
    private var loadTasks = mutableMapOf<String, Pair<Int, SpineObjectLoadTask>>()

    /**
     * Reads textureTask directly, so the stored task must have reached the file-reading path of
     * doInit, where that lateinit field is assigned.
     */
    private fun disposeTask(task: SpineObjectLoadTask) {
        if (task.isRunning) {
            task.cancel()
        }
        task.textureTask.texture?.release()
        task.textureTask.texture = null
        if (task.skeletonHandle != -1) {
            Physics.engine.getSpine().freeSkeleton(task.skeletonHandle, spineManager.renderer.hashCode(), spineManager.renderer.isAssetsLoaded())
            task.skeletonHandle = -1
        }
    }

    fun addTask(hash: String, task: SpineObjectLoadTask) {
        val prev = loadTasks.get(hash)
        // Example: the first add gives (1, task), and a second add for the same hash gives (2,
        // first task).
        val counter = if (prev != null) ((prev.first + 1)) else 1
        loadTasks[hash] = Pair(counter, prev?.second ?: task)
    }

    fun dispose() {
        // Iterates a snapshot, so changes to loadTasks during disposal don't affect the loop.
        for ((hash, tasks) in loadTasks.toMap().entries) {
            // A non-zero counter means some registration was never removed; it is logged, but the
            // entry is still disposed.
            if (tasks.first != 0) {
                Log.let { log ->
                    log.putString("hash", hash)
                    log.putInt("counter", tasks.first)
                    log.putString("task.folder", tasks.second.folder)
                    log.putString("texturePath", tasks.second.texturePath)
                    log.putString("skelPaths", tasks.second.skelPaths.joinToString())
                    log.error(IllegalStateException("counter is not 0"))
                }
            }
            disposeTask(tasks.second)
        }
    }

    fun findSpineObjectTask(hash: String): SpineObjectLoadTask? {
        return loadTasks.get(hash)?.second
    }

    fun getSpineManager(): RsSpineManager {
        return spineManager
    }

    fun removeTask(hash: String) {
        val p = loadTasks.get(hash)
        if (p == null) {
            Log.putString("hash", hash)
            throw IllegalStateException("pair is null")
        }
        // When the stored task failed and only one registration remains, the entry is disposed and
        // removed rather than lowered to zero; with 2 or more it is only lowered, e.g. from 2 to
        // 1.
        if (!p.second.isSuccess) {
            if (p.first == 1) {
                // clear at error
                disposeTask(p.second)
                loadTasks.remove(hash)
                return
            } else check(p.first > 1) {"unexpected p.first=${p.first}"}
        }
        check(p.first > 0) {"unexpected counter=${p.first}"}
        // Successful entries stay in the map even at count 0, so later loads can still reuse them.
        val counter = p.first - 1
        loadTasks[hash] = Pair(counter, p.second)
    }
}

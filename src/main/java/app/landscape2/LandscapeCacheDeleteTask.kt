/*
 * Deletes one landscape's local cache directory on the worker thread. The id is shortened through
 * LandscapeServer and resolved to a cache path. A failed delete is logged as a warning with the
 * path, followed by an error.
 */
package app.landscape2

import logging.Log
import app.thread.Clock
import rs.core.file.LocalFile as FileHandle
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCacheDeleteTask(landscapeId: String) : ScopedTask(Clock.workerThreadController) {
    private val landscapeId: String

    init {
        this.landscapeId = landscapeId
    }

    override fun doFinish(e: TaskEvent) {
    }

    override fun doRun() {
        val shortId: String = LandscapeServer.getShortId(this.landscapeId)
        val dirPath = LandscapeServer.resolveCachePath(shortId)
        val f = FileHandle(dirPath)
        if (!f.delete()) {
            Log.warn("downloadDir", f.path)
            Log.error(IllegalStateException("landscape delete failed"))
        }
    }
}

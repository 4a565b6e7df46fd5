package rs.core.task

import app.thread.Clock
import rs.core.task.ScopedTask

/** Checks something about a photo off the main thread (in doRun) and keeps the answer in result. */
abstract class PhotoCheckTask<T> : ScopedTask(Clock.getScope()) {
    abstract var result: T
}

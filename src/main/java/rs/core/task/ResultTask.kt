package rs.core.task

import app.thread.Clock

/** A task whose doRun() computes its result off the calling thread; doFinish() then runs on the calling thread. */
abstract class ResultTask : ScopedTask(Clock.getScope()) {
    abstract fun getResult(): Any?
}

package id

import rs.core.task.RsTask

/** Loads queued for a landscape in static mode; dropped and reset when the landscape changes. */
class StaticLoad {
    val queue = ArrayList<RsTask>()

    /** True once the queued loads have run for the current landscape. */
    var isFinished = false

    fun reset() {
        isFinished = false
    }
}

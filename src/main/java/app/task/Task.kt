package app.task

/** Work queued to a thread. */
fun interface Task {
    fun run()
}

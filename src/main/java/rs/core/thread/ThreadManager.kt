package rs.core.thread

/** The program's threads, of which callers reach the main one. */
class ThreadManager private constructor() {
    fun getMain(): MainThread = MainThread.get()

    companion object {
        val instance = ThreadManager()
    }
}

/** The main thread: its queue of posted work, and a check that code runs on it. */
class MainThread private constructor() {
    fun getQueue(): ThreadController = app.thread.Clock.mainThread

    fun assertCurrent() = getQueue().checkThread()

    companion object {
        private val instance = MainThread()

        fun get(): MainThread = instance
    }
}

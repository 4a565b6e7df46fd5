package rs.core.thread

import concurrent.ThreadConfig

/**
 * Runs code on the main thread. Set up once at the application's start (configure); reading
 * [instance] before that throws UninitializedPropertyAccessException.
 */
class MainThreadController(private val controller: ThreadController) {
    /** Queues the block to the main thread; blocks run in the order they were queued. */
    fun perform(block: () -> Unit) {
        controller.post(block)
    }

    companion object {
        @JvmStatic
        lateinit var instance: MainThreadController

        /** Sets [instance] to run code on the config's main looper. */
        @JvmStatic
        fun configure(config: ThreadConfig) {
            instance = MainThreadController(ThreadController(config.mainLooper))
        }
    }
}

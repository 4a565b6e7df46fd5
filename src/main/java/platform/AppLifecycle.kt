package platform

/**
 * The program's launch: launched once an activity of it has been resumed for the first time.
 * Callbacks given before that wait for it; later ones run at once. All on the main thread.
 */
object AppLifecycle {
    private var launched = false
    private val waiting = ArrayList<() -> Unit>()

    fun onLaunched(callback: () -> Unit) {
        if (launched) {
            callback()
            return
        }
        waiting.add(callback)
    }

    fun markLaunched() {
        if (launched) return
        launched = true
        val callbacks = ArrayList(waiting)
        waiting.clear()
        callbacks.forEach { it() }
    }
}

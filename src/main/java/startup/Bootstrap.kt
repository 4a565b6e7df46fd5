package startup

/**
 * The program's one-time start-up, made when the first window's stage is created; later calls do
 * nothing. Nothing in the tree registers start-up work yet.
 */
object Bootstrap {
    var isInitialized = false
        private set

    fun initialize() {
        isInitialized = true
    }
}

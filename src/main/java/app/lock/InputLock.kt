package app.lock

/** Locks the user's input while the program runs something that must not be interrupted. */
object InputLock {
    private var count = 0

    fun lock() {
        count++
    }

    fun unlock() {
        check(count > 0) { "InputLock is not locked" }
        count--
    }

    fun isLocked(): Boolean = count > 0
}

package runtime

/** A block of work posted to a thread or run at the end of a frame. */
fun interface MpRunnable {
    fun run()
}

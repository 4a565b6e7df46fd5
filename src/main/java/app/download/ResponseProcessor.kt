package app.download

/** Handles the body of an HTTP answer, off the main thread. */
fun interface ResponseProcessor {
    fun process(bytes: ByteArray)
}

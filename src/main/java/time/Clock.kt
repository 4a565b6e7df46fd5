package time

/** Time values: milliseconds since the epoch, GMT. */
object Clock {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}

package t3

/** The payment domain graph's check that a provided value is there. */
object i_2 {
    @JvmStatic
    fun d(value: Any?): Any = checkNotNull(value) { "Cannot return null from a non-@Nullable method" }
}

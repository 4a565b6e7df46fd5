package lazy

object LazyFactory {
    /** A value made by [create] on its first use. */
    fun <T> create(create: () -> T): Lazy<T> = lazy(create)
}

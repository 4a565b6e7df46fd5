package collections

/** List helpers for Java callers. */
object CollectionUtils {
    /** A read-only list of the items, in order. */
    @JvmStatic
    fun <T> listOf(vararg items: T): List<T> = items.toList()
}

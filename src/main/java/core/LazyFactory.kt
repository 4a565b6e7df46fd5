package core

object LazyFactory {
    /** A holder whose value [create] makes on its first use. */
    @JvmStatic
    fun create(create: () -> Any?): LazyHolder = LazyHolder(create)
}

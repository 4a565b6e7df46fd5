package runtime

/** Read and write access to one value of an object, for code that animates or binds it. */
interface ValueWrapper<T> {
    fun get(): T
    fun set(value: T)
}

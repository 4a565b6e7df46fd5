package concurrent

/** Runs blocks one after the other on a thread of its own, named [name]. The host sets the factory that makes them. */
abstract class NamedExecutor(val name: String) {
    abstract fun execute(block: Runnable)

    abstract class Factory {
        abstract fun create(name: String): NamedExecutor
    }

    companion object {
        @JvmStatic
        var factory: Factory? = null
    }
}

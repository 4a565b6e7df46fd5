package rs.core.event

/** A signal whose listeners may also take no value. */
class NoArgSignal : EventSignal() {
    private val wrappers = HashMap<() -> Unit, (Any?) -> Unit>()

    @JvmName("addNoArg")
    fun add(listener: () -> Unit) {
        val wrapper: (Any?) -> Unit = { listener() }
        wrappers[listener] = wrapper
        add(wrapper)
    }

    @JvmName("removeNoArg")
    fun remove(listener: () -> Unit) {
        wrappers.remove(listener)?.let { remove(it) }
    }
}

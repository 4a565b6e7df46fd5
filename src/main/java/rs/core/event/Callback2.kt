package rs.core.event

/** A listener that takes no value, to be added to a signal with once and removed with off2. */
class Callback2(private val block: () -> Unit) : (Any?) -> Unit {
    override fun invoke(value: Any?) = block()
}
